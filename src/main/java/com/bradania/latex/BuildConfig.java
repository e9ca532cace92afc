package com.bradania.latex;

public final class BuildConfig {

  /** The application id. */
  public static final String APPLICATION_ID = "com.bradania.latex";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** Whether this is a sideload build. */
  public static final boolean SIDELOAD = true;
  /** Version code of the application. */
  public static final int VERSION_CODE = 6;
  /** Version name of the application. */
  public static final String VERSION_NAME = "3.1.0";
  /** Compile-time debug flag. */
  public static final boolean DEBUG = false;
}
