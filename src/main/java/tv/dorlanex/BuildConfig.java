package tv.dorlanex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_RELEASE = true;
  public static final String APPLICATION_ID = "tv.dorlanex";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.12.19";
  public static final int VERSION_CODE = 21219;
}
