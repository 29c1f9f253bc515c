package com.milalio.tidalconnectts;

public final class BuildConfig {

    public static final String VERSION_NAME = "0.4.0";
    public static final int VERSION_CODE = 4;

    public static final String HOSTS = "";

    public static final String APPLICATION_ID = "io.github.exampledev.tidalconnectts";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
