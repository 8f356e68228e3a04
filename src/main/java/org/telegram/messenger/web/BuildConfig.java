package org.telegram.messenger.web;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.pawgram.telegram";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "afat";
  public static final int VERSION_CODE = 74079;
  public static final String VERSION_NAME = "13.4.3";
}
