package com.alridex.mostwanted;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alridex.carbon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String UPDATE_REPO = "";
  public static final String SHARED_DIR = "Carbon";
}
