package cn.fenritec.jianqiao;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "cn.fenritec.jianqiao";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.16";
  public static final int VERSION_CODE = 36;
}
