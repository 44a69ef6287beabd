package com.gallaria.jiangnan.taptap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gallaria.jiangnan.taptap";
  public static final String BUILD_TYPE = "release";
  public static final String CIS_BUILD_UUID = "77c6274c-5a0a-4e34-9b89-1ad48e333057";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "4.4.2";
}
