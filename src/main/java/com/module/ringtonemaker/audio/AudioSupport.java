/*
 * Decides, by extension alone, whether a path names an audio kind that the editor can open.
 */
package com.module.ringtonemaker.audio;

import java.util.Locale;

/**
 * The file kinds the editor can read and cut.
 */
public class AudioSupport {
    private static final String[] supportedExtensions = new String[]{"mp3", "wav"};

    public static String[] getSupportedExtensions() {
        // Returns a copy, so callers cannot change the list.
        return supportedExtensions.clone();
    }

    /**
     * True when the path's extension, in any case, is one of the supported ones.
     */
    public static boolean isSupported(String path) {
        // Uses the last dot, so "a.b.WAV" gives "wav" and is supported; a path with no dot is not.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : supportedExtensions) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
