/*
 * Static screen scale factors and default font size, persisted by SharedPreferencesMgr.
 */
package com.uc.prjcmn;

public class RS {
	public static float DEFAULT_FONTSIZE = 14f;
	public static float X_Z = 1.0f;
	public static float Y_Z = 1.0f;
	public static void rebuildPosition(int specXZVal) {
	}
}
