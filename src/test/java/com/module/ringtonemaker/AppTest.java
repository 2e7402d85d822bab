/*
 * Base for the Robolectric screen tests. Before each test it takes the fresh application and calls
 * Start.registerProviders. It then offers helpers to write WAV or MP3 bytes into a temporary media
 * folder and pass them to Start.scan, to launch MainActivity with storage granted, and to find
 * dialog fragments by tag and press their buttons. mediaRows counts MediaStore audio rows. The
 * dialog and click helpers call Start.idle before looking or after clicking.
 */
package com.module.ringtonemaker;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.module.ringtonemaker.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.Start;

import static org.junit.Assert.assertTrue;

/** Shared by the screens' tests: the host as the start sets it up, and audio files made here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new folder for each test, removed when the test ends.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        Start.registerProviders();
    }

    /** Writes the file under the media folder and scans it. */
    protected File addAudio(String path, byte[] data) throws IOException {
        // The path is relative to the temporary folder, and missing parent folders are created.
        File file = new File(media.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Start.scan(app, file);
        return file;
    }

    /** 16-bit mono PCM at 8000 Hz. */
    protected static byte[] wav(int ms) {
        // 3000 ms gives 8000 * 2 * 3 = 48000 data bytes after a 44-byte header. The byte rate of
        // 16000 and block align of 2 match 16-bit mono.
        int dataSize = 8000 * 2 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    /** MPEG-1 layer III frames, 128 kbit/s at 44100 Hz (417 bytes, 26.12 ms each), zero payload. */
    protected static byte[] mp3(int frames) {
        // Each frame is the 4-byte header followed by 413 zero bytes.
        ByteBuffer b = ByteBuffer.allocate(417 * frames);
        for (int i = 0; i < frames; i++) {
            b.put(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00}).put(new byte[413]);
        }
        return b.array();
    }

    /** From the launcher, storage granted through the access-rights dialog, list loaded. */
    protected MainActivity startMain() throws Exception {
        MainActivity main = Start.<MainActivity>launch(app).get();
        Start.grantStorage(main);
        final ListView list = main.findViewById(R.id.audio_list);
        // Fails the test unless the list shows at least one row.
        assertTrue(Start.waitFor(() -> list.getCount() > 0));
        return main;
    }

    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        Start.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, for example once a dialog has been dismissed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Start.idle();
    }

    /**
     * Counts audio rows matching the selection; passing null counts them all.
     */
    protected int mediaRows(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * The positive button, as passed to click.
     */
    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
}
