package org.evdemex.workbench;

public final class BuildConfig {
  public static final boolean CALL_TEST = false;

  public static final String APPLICATION_ID = "org.evdemex.workbench";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String BACKEND_ORIGIN = "https://backend.example";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.1.13";
}
