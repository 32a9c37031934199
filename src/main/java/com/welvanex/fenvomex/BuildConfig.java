package com.welvanex.fenvomex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvanex.fenvomex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fenvoMex";
  public static final int VERSION_CODE = 61006;
  public static final String VERSION_NAME = "6.1";
}
