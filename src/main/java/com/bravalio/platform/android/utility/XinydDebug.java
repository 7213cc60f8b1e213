package com.bravalio.platform.android.utility;

import android.util.Log;

/**
 * The debug mode that the game may set, and logging. In mode 3 XinydDBHelper creates no tables.
 */
public class XinydDebug {
	private static int debugMode = 0;

	public static int getDebugMode() {
		return debugMode;
	}

	public static void setDebugMode(int mode) {
		debugMode = mode;
	}

	/**
	 * @param level a priority of android.util.Log, e.g. Log.ERROR (6)
	 */
	public static void log(String tag, String msg, int level) {
		Log.println(level, tag, msg);
	}
}
