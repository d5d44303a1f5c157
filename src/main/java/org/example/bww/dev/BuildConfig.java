package org.example.bww.dev;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final boolean ALLOW_DEMO = false;
	public static final String APPLICATION_ID = "org.example.bww.dev";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 22;
	public static final String VERSION_NAME = "0.12.2";
}
