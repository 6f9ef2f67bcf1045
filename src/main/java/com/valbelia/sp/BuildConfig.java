package com.valbelia.sp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valbelia.sp";
  public static final String BUILD_TYPE = "live";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.6.0";
}
