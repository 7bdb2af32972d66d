package com.talnemex.bstb;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talnemex.bstb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bstbProduct";
  public static final int VERSION_CODE = 1090003;
  public static final String VERSION_NAME = "1.9.3";
}
