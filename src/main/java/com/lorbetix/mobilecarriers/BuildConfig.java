package com.lorbetix.mobilecarriers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorbetix.mobilecarriers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobilecarriers";
  public static final int VERSION_CODE = 520;
  public static final String VERSION_NAME = "1.73";
  // Fields from product flavor: mobilecarriers
  public static final boolean PRO = false;
}
