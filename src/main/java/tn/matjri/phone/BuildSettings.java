/*
 * Mirrors three generated BuildConfig values as package-level constants.
 */
package tn.matjri.phone;

final class BuildSettings {
    static final boolean DEBUG = BuildConfig.DEBUG;
    static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    static final String VERSION_NAME = BuildConfig.VERSION_NAME;
}
