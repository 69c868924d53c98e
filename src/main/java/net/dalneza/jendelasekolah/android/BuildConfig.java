package net.dalneza.jendelasekolah.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = false;
  /** The application id. */
  public static final String APPLICATION_ID = "net.dalneza.jendelasekolah.android";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** Application version code. */
  public static final int VERSION_CODE = 8;
  /** Application version name. */
  public static final String VERSION_NAME = "3.5";
}
