package com.pelnevik.app.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnevik.app.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 458761;
  public static final String VERSION_NAME = "7.09";
  public static final long BUILD_TIME = 1563359312101L;
}
