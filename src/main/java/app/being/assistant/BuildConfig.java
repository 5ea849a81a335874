package app.being.assistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.being.assistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.4.1";
  public static final String CORE_URL = "https://api.example";
  public static final String PLANE_URL = "https://api.example";
  public static final String RP_ID = "rp.example";
  public static final String GOOGLE_CLIENT_ID = "";
  public static final boolean SENSITIVE_POWERS = false;
  public static final boolean DEMO_CLOUD = false;
}
