package tn.matjri.phone;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "tn.matjri.phone";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "1.7.11";
    public static final boolean FIREBASE_CONFIGURED = Boolean.parseBoolean("true");
}
