package com.npaw.viaccessorca;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.npaw.viaccessorca";
    public static final String VERSION_NAME = "7.2.44";
}
