package com.lanvanix.signage;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lanvanix.signage.dev";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.5.0-dev";
  public static final int VERSION_CODE = 12;
  public static final String API_BASE_URL = "https://api.example";
}
