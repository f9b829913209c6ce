package pritalio.core;

/** What build of WII-UU this is. */
public final class BuildInfo {
    private BuildInfo() {}

    /** The version from the jar's manifest, or 0.0.0-dev when run from bare classes. */
    public static String version() {
        var version = BuildInfo.class.getPackage().getImplementationVersion();
        return version == null ? "0.0.0-dev" : version;
    }
}
