/*
 * Drives the editor end to end. A file is added, MainActivity's row menu starts the editor for
 * result, and the test builds AudioEditActivity from the captured intent and waits for loading to
 * end. The tests check the title and shown times, marker clamping by drag and D-pad, and the exact
 * size and MediaStore flags of saved WAV and MP3 cuts. They also check the URI handed back to a
 * GET_CONTENT caller and the read-failure dialog. The main and edit fields keep the screen and
 * started intent from the latest edit call for later assertions.
 */
package com.module.ringtonemaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.module.ringtonemaker.AppTest;
import com.module.ringtonemaker.R;
import com.module.ringtonemaker.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioEditActivityTest extends AppTest {
    private MainActivity main;
    private ShadowActivity.IntentForResult edit;

    /** Main screen's Edit on its only row; the editor opens on what that starts. */
    private AudioEditActivity edit(String path, byte[] data, MainActivity from) throws Exception {
        addAudio(path, data);
        // Reuses a MainActivity the test prepared, or launches one with storage granted.
        main = from != null ? from : startMain();
        assertTrue(Start.waitFor(() -> ((ListView) main.findViewById(R.id.audio_list)).getCount() == 1));
        ((ListView) main.findViewById(R.id.audio_list)).performItemClick(null, 0, 0);
        dialog(main, "TAG_DIALOG_SHOW_MENU").getListView().performItemClick(null, 0, 0);
        Start.idle();
        edit = shadowOf(main).getNextStartedActivityForResult();
        // The main screen starts the editor with request code 1.
        assertEquals(1, edit.requestCode);
        // Built from the captured intent, since a started activity is only recorded here, not run.
        final AudioEditActivity editor = Robolectric.buildActivity(AudioEditActivity.class, edit.intent).setup().get();
        // The loading dialog goes away after a read and also after a failed one, so tests for both
        // cases continue from here.
        Start.waitFor(() -> dialog(editor, "TAG_DIALOG_LOADING") == null);
        return editor;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void drag(View marker, float dx) {
        // Down at x 100, a move by dx and up, so the marker moves dx pixels from where it was.
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 5, 0));
    }

    /** Saves under the given type, waits for the editor to close and returns the new media row. */
    private Cursor save(AudioEditActivity editor, int type) throws Exception {
        editor.findViewById(R.id.edit_btn_save).performClick();
        AlertDialog dialog = dialog(editor, "TAG_DIALOG_SAVE");
        ((Spinner) dialog.findViewById(R.id.filesave_sp_ringtype)).setSelection(type);
        Start.idle();
        click(dialog, OK);
        // The editor finishes only after a successful write and MediaStore insert.
        assertTrue(Start.waitFor(editor::isFinishing));
        // Only rows the editor inserts carry this artist, so exactly one row means one save.
        Cursor row = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "artist = ?", new String[]{app.getString(R.string.artist_name)}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        return row;
    }

    private static int column(Cursor row, String name) {
        return row.getInt(row.getColumnIndexOrThrow(name));
    }

    @Test
    public void editFromMainRowOpensFileAndShowsItsLength() throws Exception {
        AudioEditActivity editor = edit("Music/tune.wav", wav(3000), null);
        assertEquals("tune.wav", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("0:00", text(editor, R.id.edit_tv_start));
        assertEquals("0:03", text(editor, R.id.edit_tv_end));
    }

    @Test
    public void markersMoveByDragAndDpadAndStartStopsAtEnd() throws Exception {
        AudioEditActivity editor = edit("Music/tune.wav", wav(10000), null);
        View start = editor.findViewById(R.id.edit_mv_start);
        View end = editor.findViewById(R.id.edit_mv_end);
        View track = editor.findViewById(R.id.edit_rl_track);
        // Half the usable track width, so moving the end left by this takes it from 10 s to 5 s.
        float half = (track.getWidth() - end.getWidth()) / 2f;
        drag(end, -half);
        assertEquals("0:05", text(editor, R.id.edit_tv_end));
        // Asks for 5 s + 15 s, but the start stops at the end marker's 5 s, so both markers share
        // one position.
        drag(start, 3 * half);
        assertEquals("0:05", text(editor, R.id.edit_tv_start));
        assertEquals(start.getTranslationX(), end.getTranslationX(), 0.5f);
        // Asks for 20 s, but the end stops at the 10 s duration.
        drag(end, 3 * half);
        assertEquals("0:10", text(editor, R.id.edit_tv_end));
        float before = start.getTranslationX();
        // One key step moves the start by one pixel's worth of time, taking it just under 5 s,
        // which shows as 0:04.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(before - 1, start.getTranslationX(), 0.1f);
        assertEquals("0:04", text(editor, R.id.edit_tv_start));
    }

    @Test
    public void savingWritesExactlyTheSpanAndAFlaggedRow() throws Exception {
        AudioEditActivity editor = edit("Music/tune.wav", wav(10000), null);
        // 50 px left shortens the span below 10 s while keeping it above 0.
        drag(editor.findViewById(R.id.edit_mv_end), -50);
        Cursor row = save(editor, 3);
        int length = column(row, "duration");
        File out = new File(AppConfig.ringtoneDir, "tune_Ringtone.wav");
        assertEquals(out.getPath(), row.getString(row.getColumnIndexOrThrow("_data")));
        assertTrue(length > 0 && length < 10000);
        // The 44-byte header plus 16 bytes per ms, since 8000 Hz * 2 bytes / 1000 is 16, and the
        // span starts at 0.
        assertEquals(44 + length * 16, out.length());
        assertEquals(1, column(row, "is_ringtone"));
        assertEquals(0, column(row, "is_music") + column(row, "is_alarm") + column(row, "is_notification"));
        assertTrue(Start.waitFor(() -> ((ListView) main.findViewById(R.id.audio_list)).getCount() == 2));

        main.finish();
        // Clears every row so that the second save's artist query finds just one row.
        app.getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        editor = edit("Alarms/beep.mp3", mp3(100), Start.<MainActivity>launch(app).get());
        drag(editor.findViewById(R.id.edit_mv_end), -50);
        row = save(editor, 1);
        // With the start at 0, the end sample is duration * 44100 / 1000, the same as write
        // computes from endMs.
        long lastSample = (long) column(row, "duration") * 44100 / 1000;
        File mp3 = new File(AppConfig.ringtoneDir, "beep_Alarm.mp3");
        // Whole frames whose first sample is below the end: ceil(lastSample / 1152) frames of 417
        // bytes each.
        assertEquals((lastSample + 1151) / 1152 * 417, mp3.length());
        assertEquals(1, column(row, "is_alarm"));
        assertEquals(0, column(row, "is_music") + column(row, "is_ringtone") + column(row, "is_notification"));
    }

    @Test
    public void savedRowUriReachesGetContentCaller() throws Exception {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        // Granted up front, because this MainActivity is built directly rather than through
        // startMain.
        shadowOf(app).grantPermissions(AppConfig.storagePermissions);
        MainActivity caller = Robolectric.buildActivity(MainActivity.class, get).setup().get();
        AudioEditActivity editor = edit("Music/tune.wav", wav(1000), caller);
        // The editor knows it was started for a GET_CONTENT caller.
        assertTrue(edit.intent.getBooleanExtra("was_get_content_intent", false));
        Cursor row = save(editor, 0);
        // The expected URI is the audio content URI followed by the new row's id.
        Uri uri = Uri.parse(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + column(row, "_id"));
        ShadowActivity shadowEditor = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadowEditor.getResultCode());
        // Passes the editor's result to the caller, which the test expects to finish with the same
        // URI.
        shadowOf(caller).receiveResult(edit.intent, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
        assertTrue(caller.isFinishing());
        assertEquals(uri, shadowOf(caller).getResultIntent().getData());
    }

    @Test
    public void fileThatIsNotAudioShowsErrorWhoseOkClosesEditor() throws Exception {
        // Text under an .mp3 name fails the frame sync check, so reading fails.
        AudioEditActivity editor = edit("Music/notes.mp3", "not audio at all".getBytes(), null);
        AlertDialog error = dialog(editor, "TAG_DIALOG_READ_FAILED");
        assertEquals(app.getString(R.string.dialog_desc_read_failed),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        click(error, OK);
        assertTrue(editor.isFinishing());
    }
}
