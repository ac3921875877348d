package ca.valdelix.android.phoneportal;

/* Automatic generated class
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
