/*
 * Sets AppConfig.debug to true exactly when the application info carries the debuggable flag, and
 * to false otherwise.
 */
package com.module.ringtonemaker.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.module.ringtonemaker.config.AppConfig;

public class AppInitializer {
    /**
     * Called once per process from the application, before any screen is created.
     */
    public static void init(Context context) {
        AppConfig.debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
