package net.cynelin.pagetoflip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.northfield.store.trends";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "northfield";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "1.1";
}
