/*
 * Lets the user pick a span of an audio file and save that span as a new MediaStore audio row.
 * onCreate reads the path and the GET_CONTENT flag, wires the markers and the Save button, then
 * readFile loads the file through AudioFile on a worker thread. onFileRead sets the span to the
 * whole file. Drags and key steps all go through moveMarker, which clamps startMs and endMs and
 * redraws. Pixel-to-time conversion comes from msPerPixel, so it depends on the laid-out track
 * width. A positive answer in DialogSave calls saveAs, which writes the span on another thread;
 * onFileWritten then registers the file and finishes.
 */
package com.module.ringtonemaker.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.module.ringtonemaker.R;
import com.module.ringtonemaker.audio.AudioFile;
import com.module.ringtonemaker.config.AppConfig;
import com.module.ringtonemaker.dlg.DialogMessage;
import com.module.ringtonemaker.dlg.DialogProgress;
import com.module.ringtonemaker.dlg.DialogSave;
import com.module.ringtonemaker.init.CommonUtils;
import com.module.ringtonemaker.init.MediaUtils;
import com.module.ringtonemaker.view.MarkerView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Cuts the part of an MP3 or WAV file between a start and an end marker and saves it as music,
 * alarm, notification or ringtone. MainActivity starts it with ACTION_EDIT, the file's path as
 * data and the extra was_get_content_intent; for a GET_CONTENT start the new row's URI goes back.
 */
public class AudioEditActivity extends BaseActivity implements MarkerView.MarkerListener, View.OnClickListener {

    /**
     * Closes the editor: backing out of the loading dialog, or OK on the read-failure dialog.
     */
    private static class CloseListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Weak, so the listener kept by the dialog never holds a finished activity alive; once the
         * reference is cleared the callbacks do nothing.
         */
        WeakReference<AudioEditActivity> activityRef;

        CloseListener(AudioEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // OK on the read-failure dialog closes the editor the same way as backing out of the
            // loading dialog.
            onCancel(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            AudioEditActivity activity = activityRef.get();
            if (activity != null) activity.finish();
        }
    }

    /**
     * Saves only on the positive button; any other button, or a cleared activity reference, does
     * nothing.
     */
    private static class SaveListener implements DialogSave.OnSaveListener {
        WeakReference<AudioEditActivity> activityRef;

        SaveListener(AudioEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSave(DialogInterface dialog, int which, String newName, int ringtoneType) {
            AudioEditActivity activity = activityRef.get();
            if (activity != null && which == DialogInterface.BUTTON_POSITIVE) {
                activity.saveAs(newName, ringtoneType);
            }
        }
    }

    /**
     * Used for the title, for reading the file and for the default save name.
     */
    private String filePath;
    private boolean wasGetContentIntent;
    private AudioFile audio;
    private int durationMs;
    /**
     * After a read, moveMarker keeps 0 <= startMs <= endMs <= durationMs.
     */
    private int startMs;
    private int endMs;
    private View track;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView startText;
    private TextView endText;
    /**
     * The finger x and the marker time at the press; every drag offset is measured from these, so
     * per-move rounding does not pile up.
     */
    private float touchStartX;
    private int touchStartMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Taken as a plain file path, which File and AudioFile.read use directly.
        filePath = intent.getDataString();
        wasGetContentIntent = intent.getBooleanExtra("was_get_content_intent", false);

        setContentView(R.layout.activity_audio_edit);
        setupToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new File(filePath).getName());
        }

        track = findViewById(R.id.edit_rl_track);
        startMarker = findViewById(R.id.edit_mv_start);
        endMarker = findViewById(R.id.edit_mv_end);
        startText = findViewById(R.id.edit_tv_start);
        endText = findViewById(R.id.edit_tv_end);
        startMarker.setListener(this);
        endMarker.setListener(this);
        findViewById(R.id.edit_btn_save).setOnClickListener(this);
        // Marker positions depend on the track's width, known only once it is laid out.
        track.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateDisplay();
            }
        });

        // Loading starts last, after the views that onFileRead and the progress updates touch have
        // been found.
        readFile();
    }

    /**
     * Reads the file on a worker thread while the 1001 dialog shows its progress.
     */
    private void readFile() {
        final DialogProgress progress = DialogProgress.newInstance(1001, R.string.dialog_loading, 0, 0, 0);
        // Backing out finishes the activity; the worker still runs to the end, but onFileRead then
        // returns early.
        progress.setOnCancelListener(new CloseListener(this));
        progress.show(getSupportFragmentManager(), "TAG_DIALOG_LOADING");

        new Thread() {
            @Override
            public void run() {
                AudioFile result = null;
                try {
                    result = AudioFile.read(filePath, new AudioFile.ProgressListener() {
                        @Override
                        public void reportProgress(final double fraction) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // fraction runs from 0 to 1 and is shown as a percentage, so
                                    // 0.37 becomes 37.
                                    progress.setProgress((int) (fraction * 100));
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    // A failed read leaves result null, which onFileRead turns into the error
                    // dialog.
                    CommonUtils.logError("[readFile] IOException = " + e);
                }
                final AudioFile read = result;
                // Handed to the UI thread because onFileRead touches views and fragments.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFileRead(read, progress);
                    }
                });
            }
        }.start();
    }

    private void onFileRead(AudioFile read, DialogProgress progress) {
        // Backing out of the progress dialog has already closed the editor.
        if (isFinishing()) return;
        // dismissAllowingStateLoss does not throw if the activity state was already saved, which
        // can happen because the worker may finish at any time.
        progress.dismissAllowingStateLoss();
        if (read == null) {
            DialogMessage dlg = DialogMessage.newInstance(R.string.dialog_info, R.string.dialog_desc_read_failed,
                    R.string.dialog_btn_ok, 0, false);
            dlg.setClickListener(new CloseListener(this));
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_READ_FAILED");
            return;
        }
        audio = read;
        durationMs = audio.getDurationMs();
        // The span starts as the whole file.
        startMs = 0;
        endMs = durationMs;
        updateDisplay();
    }

    /**
     * Milliseconds of audio that one pixel of the track stands for.
     */
    private double msPerPixel() {
        // Example: 10000 ms over a 1080 px track with an 80 px end marker gives 10 ms per pixel.
        // The marker's width is taken off so the end marker stays inside the track at full
        // duration. max(1, …) keeps the divisor positive when the track is narrower than the
        // marker.
        return (double) durationMs / Math.max(1, track.getWidth() - endMarker.getWidth());
    }

    private void updateDisplay() {
        startText.setText(CommonUtils.formatDuration(startMs));
        endText.setText(CommonUtils.formatDuration(endMs));
        // Times become pixels by dividing, so 5000 ms at 10 ms per pixel puts a marker 500 px in.
        startMarker.setTranslationX((float) (startMs / msPerPixel()));
        endMarker.setTranslationX((float) (endMs / msPerPixel()));
    }

    /**
     * The start never passes the end, and neither leaves the track.
     */
    private void moveMarker(MarkerView marker, int ms) {
        if (marker == startMarker) {
            // Example: with endMs at 5000, a request for 7000 gives startMs 5000, and a request
            // for -300 gives 0.
            startMs = Math.max(0, Math.min(ms, endMs));
        } else {
            // Example: with startMs at 4000 and durationMs at 10000, 3000 gives 4000 and 12000
            // gives 10000.
            endMs = Math.min(durationMs, Math.max(ms, startMs));
        }
        updateDisplay();
    }

    private int timeOf(MarkerView marker) {
        return marker == startMarker ? startMs : endMs;
    }

    @Override
    public void onMarkerPressed(MarkerView marker, float x) {
        touchStartX = x;
        touchStartMs = timeOf(marker);
    }

    @Override
    public void onMarkerDragged(MarkerView marker, float x) {
        // Example: a press at x 100 on a marker at 2000 ms, then a move to x 150 at 10 ms per
        // pixel, asks for 2000 + 500 = 2500 ms before clamping.
        moveMarker(marker, touchStartMs + (int) ((x - touchStartX) * msPerPixel()));
    }

    @Override
    public void onMarkerReleased(MarkerView marker) {
    }

    @Override
    public void onLeftKeyStep(MarkerView marker, int repeatCount) {
        // Moves by repeatCount pixels' worth of time, truncated to whole milliseconds; moveMarker
        // stops it at 0 or at the end marker.
        moveMarker(marker, timeOf(marker) - (int) (repeatCount * msPerPixel()));
    }

    @Override
    public void onRightKeyStep(MarkerView marker, int repeatCount) {
        moveMarker(marker, timeOf(marker) + (int) (repeatCount * msPerPixel()));
    }

    @Override
    public void onFocusGained(MarkerView marker) {
    }

    @Override
    public void onCenterKey(MarkerView marker) {
    }

    @Override
    public void onKeyReleased() {
    }

    @Override
    public void onDrawRequested() {
    }

    /**
     * Save: asks for the name and the type, starting from the file's title.
     */
    @Override
    public void onClick(View v) {
        String name = new File(filePath).getName();
        // The default name drops the last extension, so tune.wav gives tune.
        DialogSave dlg = DialogSave.newInstance(R.string.dialog_btn_save, name.substring(0, name.lastIndexOf('.')),
                0, 0, R.string.dialog_btn_save, R.string.dialog_btn_cancel, false);
        dlg.setSaveListener(new SaveListener(this));
        dlg.show(getSupportFragmentManager(), "TAG_DIALOG_SAVE");
    }

    /**
     * Writes the part between the markers on a worker thread while the 1000 spinner turns. The
     * type is DialogSave's index: 0 music, 1 alarm, 2 notification, 3 ringtone.
     */
    private void saveAs(final String newName, final int ringtoneType) {
        // The output kind follows the input: an MP3 source is cut to .mp3 and anything else to
        // .wav. An existing file with the same name is overwritten.
        final File out = new File(AppConfig.ringtoneDir, newName + (audio.isMp3() ? ".mp3" : ".wav"));
        // The span is copied now, so marker moves during the save cannot change what the worker
        // writes.
        final int start = startMs;
        final int end = endMs;
        final DialogProgress spinner = DialogProgress.newInstance(1000, R.string.dialog_saving, 0, 0, 0);
        spinner.show(getSupportFragmentManager(), "TAG_DIALOG_SAVING");

        new Thread() {
            @Override
            public void run() {
                boolean written = false;
                try {
                    // Creates the ringtone directory if needed. If it still cannot be written,
                    // opening the output throws and the save counts as failed.
                    out.getParentFile().mkdirs();
                    audio.write(out, start, end);
                    written = true;
                } catch (IOException e) {
                    CommonUtils.logError("[saveAs] IOException = " + e);
                }
                final boolean done = written;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.dismissAllowingStateLoss();
                        // The stored length is the marker span in ms, taken from the values copied
                        // when the save began.
                        onFileWritten(done, out, newName, ringtoneType, end - start);
                    }
                });
            }
        }.start();
    }

    private void onFileWritten(boolean written, File out, String title, int ringtoneType, int lengthMs) {
        // The failure message has no listener, so the editor stays open and Save can be tried
        // again.
        if (!written) {
            DialogMessage.newInstance(R.string.dialog_info, R.string.dialog_desc_write_failed,
                    R.string.dialog_btn_ok, 0, false).show(getSupportFragmentManager(), "TAG_DIALOG_WRITE_FAILED");
            return;
        }
        // A row for this path from an earlier save is replaced.
        MediaUtils.deleteByPaths(this, out.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, out.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.artist_name));
        values.put(MediaStore.Audio.Media.DURATION, lengthMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, audio.isMp3() ? "audio/mpeg" : "audio/x-wav");
        // Exactly one of the four flags is 1; for example, type 3 sets only IS_RINGTONE and type 1
        // sets only IS_ALARM.
        values.put(MediaStore.Audio.Media.IS_MUSIC, ringtoneType == 0 ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == 1 ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == 2 ? 1 : 0);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == 3 ? 1 : 0);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // A GET_CONTENT caller gets the new row's URI as the result data; a normal start only
        // shows a toast.
        if (wasGetContentIntent) {
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
