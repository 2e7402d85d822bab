/*
 * Static helpers: the installed version name, a clock-style duration string, and log calls that
 * print only when AppConfig.debug is set.
 */
package com.module.ringtonemaker.init;

import android.content.Context;
import android.util.Log;

import com.module.ringtonemaker.config.AppConfig;

public class CommonUtils {
    /**
     * Returns an empty string for a null context or when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            if (context != null) {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
        }
        return versionName;
    }
    /**
     * Takes milliseconds and truncates to whole seconds. For example, 3725000 gives 3725 s, which
     * is 62 min 5 s, which becomes 1 h 2 min, so "1:02:05"; 65000 gives "1:05".
     */
    public static String formatDuration(long duration) {
        long totalSeconds = duration / 1000;
        long minute = totalSeconds / 60;
        long second = totalSeconds % 60;
        long hour = 0;
        if (minute >= 60) {
            hour = minute / 60;
            minute %= 60;
        }

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }
    public static void logDebug(String msg) {
        if(AppConfig.debug) {
            Log.d(AppConfig.logTag, msg);
        }
    }

    public static void logError(String msg) {
        if(AppConfig.debug) {
            Log.e(AppConfig.logTag, msg);
        }
    }
}
