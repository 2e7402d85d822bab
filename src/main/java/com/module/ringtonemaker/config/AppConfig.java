/*
 * Static app-wide settings: a debug switch read by logging and ad setup, the log tag, the external
 * storage root with a RingtoneMaker folder under it, the MediaStore audio columns to query, and
 * permission groups for storage and contacts.
 */
package com.module.ringtonemaker.config;

import android.os.Environment;
import android.provider.MediaStore;

public class AppConfig {
    public static boolean debug = false;

    public static String logTag = "RINGMAKER";

    /**
     * Evaluated once when the class loads; ringtoneDir is built from it.
     */
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String ringtoneDir = externalStorageRoot + "/RingtoneMaker";

    public static final String[] audioColumns =  new String[]{MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC
    };

    public static final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",  "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String[] contactPermissions = new String[]{"android.permission.READ_CONTACTS",  "android.permission.WRITE_CONTACTS"};
}
