package jp.norrilor.trl.picking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.norrilor.trl.picking";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.2";
  public static final int VERSION_CODE = 5;
}
