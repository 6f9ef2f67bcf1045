/*
 * Holds one process-wide static boolean flag, starting false.
 */
package com.valbelia.sp;

public class ContentReloadFlag {
    public static boolean contentReloadFlag;
}
