package app.being.assistant;

public final class BuildConfig {
  public static final boolean DEBUG = ${bc.debug};
  public static final String APPLICATION_ID = "app.being.assistant";
  public static final String BUILD_TYPE = "${bc.buildType}";
  public static final String FLAVOR = "${bc.flavor}";
  public static final int VERSION_CODE = ${bc.versionCode};
  public static final String VERSION_NAME = "${bc.versionName}";
  public static final String CORE_URL = "${bc.coreUrl}";
  public static final String PLANE_URL = "${bc.planeUrl}";
  public static final String CONFIG_URL = "${bc.configUrl}";
  public static final String RP_ID = "${bc.rpId}";
  public static final String GOOGLE_CLIENT_ID = "${bc.googleClientId}";
  public static final boolean SENSITIVE_POWERS = ${bc.sensitivePowers};
  public static final boolean DEMO_CLOUD = ${bc.demoCloud};
}
