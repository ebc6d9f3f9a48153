package ch.landazo.btswitch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.landazo.btswitch.it";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "intertechno";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "Intertechno/2.1.1";
}
