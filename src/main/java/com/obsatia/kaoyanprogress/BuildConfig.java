package com.obsatia.kaoyanprogress;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatia.wordprompt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
  public static final String API_BASE_URL =
      System.getProperty("api.base.url", "https://api.progress-sync.example");
  public static final String API_FALLBACK_BASE_URL =
      System.getProperty("api.fallback.base.url", "https://api.progress-sync.example");
}
