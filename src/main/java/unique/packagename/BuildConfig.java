package unique.packagename;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rinboo.sip";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.1.36";
  public static final String APP_NAME = "Rinboo";
  public static final String APP_SCHEMA = "rinboo";
  public static final String APP_PACKAGE = "null";
  public static final String APP_USER_AGENT = "null";
  public static final int TUNNEL_ENABLED = 0;
  public static final boolean VIDEO_ENABLED = true;
}
