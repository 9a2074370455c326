package com.fenvodex.bt_reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvodex.bt_reader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "primary";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "2.0.1";
}
