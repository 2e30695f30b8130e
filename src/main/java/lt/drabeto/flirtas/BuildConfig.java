package lt.drabeto.flirtas;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lt.drabeto.flertik";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hr";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "1.3.91";
}
