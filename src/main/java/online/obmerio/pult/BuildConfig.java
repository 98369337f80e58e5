package online.obmerio.pult;

public final class BuildConfig {
    public static final String APPLICATION_ID = "online.obmerio.pult";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.3.1";
    public static final String SERVER = "https://broadcast-server.example";
}
