package alrorio.feeding_lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
