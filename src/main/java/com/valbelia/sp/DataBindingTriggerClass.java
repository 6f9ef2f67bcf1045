/*
 * Declares an empty public class with no fields or methods.
 */
package com.valbelia.sp;

public class DataBindingTriggerClass {
}
