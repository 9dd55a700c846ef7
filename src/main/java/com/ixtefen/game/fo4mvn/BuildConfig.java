package com.ixtefen.game.fo4mvn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtefen.game.fo4mvn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 125040011;
  public static final String VERSION_NAME = "1.2504.0011";
}
