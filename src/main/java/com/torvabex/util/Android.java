package com.torvabex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

public class Android {

	/**
	 * isScreenOn, not isInteractive: the app runs from Android 4.1 (API 16) on.
	 */
	public static boolean isScreenOff(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return !powerManager.isScreenOn();
	}

	/**
	 * True when the process named packageName has its UI in the foreground.
	 */
	public static boolean isForeground(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& process.processName.equals(packageName))
				return true;
		}
		return false;
	}

}
