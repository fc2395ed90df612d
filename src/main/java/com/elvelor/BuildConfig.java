package com.elvelor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvelor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200017;
  public static final String VERSION_NAME = "2.0.17";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = false;
}
