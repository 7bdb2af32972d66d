package com.velsarix;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velsarix";
    public static final String BUILD_TYPE = "releaseWithoutDrm";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3312;
    public static final String VERSION_NAME = "1.0";
}
