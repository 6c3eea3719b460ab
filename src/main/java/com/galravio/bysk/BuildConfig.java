package com.galravio.bysk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galravio.bysk_yueshan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CA89";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "23.06.25.1.0";
  public static final String CUSTOMER_CODE = "CA89";
  public static final String FILE_PATH = "/yueshan";
  public static final int VIDEO_PORT = 8901;
  public static final int DATA_PORT = 8900;
  public static final String UPDATE_URL = "http://203.0.113.10:8285/";
  public static final String VIDEO_IP = "203.0.113.11";
}
