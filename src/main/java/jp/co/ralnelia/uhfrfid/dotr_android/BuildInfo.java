/*
 * Compile-time constants for the release build: debug is off, and the application id, build type,
 * empty flavor, version code and version name are fixed here.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public final class BuildInfo {
  /* Fields from build type: release */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.ralnelia.uhfrfid.dotr_android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 401;
  public static final String VERSION_NAME = "4.0.1";
}
