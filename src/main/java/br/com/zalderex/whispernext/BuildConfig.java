package br.com.zalderex.whispernext;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.zalderex.whispernext";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 8008;
  public static final String VERSION_NAME = "0.8.8";
}
