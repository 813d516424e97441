package com.dortavex.guardian;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dortavex.guardian";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.6.1";
  // The JVM system property guardian.base.url points the app at another backend (tests, the start).
  public static final String BASE_URL = System.getProperty("guardian.base.url", "https://school-portal.example/");
  public static final boolean DEMO_TRANSPORT = false;
  public static final boolean HTTP_LOG_BODY = false;

  public static final int VERSION_CODE = 59;
}
