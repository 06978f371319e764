package ps.altariq.mymic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
