package com.eldaro.moondrops;

/**
 * Automatic {@code BuildConfig} for this project.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldaro.moondropsfx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fx";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.33";
}
