package com.torlaria.torlaria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlaria.torlaria";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.19";
  public static final int VERSION_CODE = 7;
}
