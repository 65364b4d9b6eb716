package com.quatabex.webserver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatabex.webserver";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 210723;
  public static final String VERSION_NAME = "1.10Trial";
}
