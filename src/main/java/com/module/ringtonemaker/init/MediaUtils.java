/*
 * Removes audio rows from the external MediaStore table, either by a caller's selection or by
 * matching file paths.
 */
package com.module.ringtonemaker.init;

import android.content.Context;
import android.provider.MediaStore;

public class MediaUtils {
    public static void deleteMedia(Context context, String selection, String[] args) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, args);
    }

    /**
     * Builds one placeholder per path joined by OR; for example, two paths give "_data = ? OR
     * _data = ?" with the paths as arguments.
     */
    public static void deleteByPaths(Context context, String... paths) {
        String selection = "";
        int len = paths.length;
        String[] args = new String[len];
        for (int i = 0; i < len; i++) {
            selection += MediaStore.Audio.Media.DATA + " = ?";
            if (i < (len - 1)) {
                selection += " OR ";
            }
            args[i] = String.valueOf(paths[i]);
        }
        deleteMedia(context, selection, args);
    }
}
