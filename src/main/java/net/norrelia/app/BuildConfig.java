package net.norrelia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.norrelia.app.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.2 DEMO";
  public static final boolean IS_FULL = false;
  public static final boolean IS_DEMO = true;
}
