package de.pelrivo.radio1;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pelrivo.radio1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobile";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.1.0";
}
