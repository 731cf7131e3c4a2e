/*
 * Writes error logs through Log.e only while the static enabled switch is true.
 */
package com.selvonor.handprogramlession.util;

import android.util.Log;

public class DebugLog
{
	public static boolean enabled = true;
	
	public static void logError(String tag, String log)
	{
		if (!enabled) {
			return;
		}
		Log.e(tag, log);
	}
}
