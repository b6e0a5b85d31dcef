package com.galbezo.gpbeacons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galbezo.gpbeacons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.5";
  public static final int MINIMUM_RSSI = 0;
  public static final long ADD_BEACON_TIMEOUT_IN_MILLIS = 375;
  public static final long BEACON_EXIT_TIME_IN_MILLIS = 20000;
}
