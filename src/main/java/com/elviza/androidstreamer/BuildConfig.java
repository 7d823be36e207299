package com.elviza.androidstreamer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.streamon.obcrevolution";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "1.17.0";
}
