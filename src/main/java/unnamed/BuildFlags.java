/*
 * Hardcodes build flags, reporting a debug build and never a release build.
 */
package unnamed;

public final class BuildFlags {
    public static boolean isReleaseBuild() {
        return false;
    }

    public static boolean isDebugBuild() {
        return true;
    }
}
