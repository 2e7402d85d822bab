// The host's part of starting the app, under Robolectric: it registers the system providers'
// stand-in, adds the audio files under the folder named by -Dmedia.dir as the media scanner would,
// starts the app from the launcher intent, answers the access-rights dialog as a user would and
// writes a PNG of the screen. Run: mvn -q test -Dtest=Start -Dmedia.dir=FOLDER (see README.md).
package host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.module.ringtonemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The static helpers are shared with the app's tests. start shows the order they need: providers
 * before scan, because scan inserts through the resolver, then launch, grant, wait and draw.
 * NATIVE graphics mode lets draw put real pixels in the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** One provider instance under the media and contacts authorities. */
    public static void registerProviders() {
        ProviderInfo info = new ProviderInfo();
        // One ProviderInfo may carry several authorities separated by ';', so a single
        // SystemProviders instance answers both MediaStore and contacts URIs.
        info.authority = MediaStore.AUTHORITY + ";" + ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(SystemProviders.class).create(info);
    }

    /** Adds the audio file, or every audio file under the folder, as the media scanner would. */
    public static void scan(Context context, File file) {
        // listFiles gives null for a plain file, and also for a missing or unreadable path, which
        // is then tried as audio. A folder recurses into every child, and an empty folder adds
        // nothing.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) scan(context, child);
            return;
        }
        // The type comes from the file name's extension through the JDK's table, for example
        // bell.wav gives audio/x-wav. Files with no known type or a non-audio type are skipped.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        if (mimeType != null && mimeType.startsWith("audio/")) {
            String name = file.getName();
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            // A known type implies an extension and so a dot: bell.wav gets the title bell.
            values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            long duration = durationOf(file);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            // The kind is chosen by folder name and the first match wins, so
            // /x/Alarms/Ringtones/a.wav counts as a ringtone. The match is case-sensitive and
            // needs '/' separators; any other path counts as music.
            String kind = path.contains("/Ringtones/") ? MediaStore.Audio.Media.IS_RINGTONE
                    : path.contains("/Alarms/") ? MediaStore.Audio.Media.IS_ALARM
                    : path.contains("/Notifications/") ? MediaStore.Audio.Media.IS_NOTIFICATION
                    : MediaStore.Audio.Media.IS_MUSIC;
            values.put(kind, 1);
            // insert notifies observers and returns the new row's URI. That URI is also the key
            // under which the shadow player learns the length, with no preparation delay.
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The device's media player can open it (Robolectric's player knows only what it is told).
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                    new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        }
    }

    /** Length in ms where the JDK can read the file, else 0. */
    private static long durationOf(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            if (format.getFrameLength() > 0) {
                // Frames times 1000 over frames per second gives ms: 88200 frames at 44100 gives
                // 2000. The 1000L keeps the product a long. An unknown (not positive) length or an
                // unreadable format falls through to 0.
                return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // not readable here
        }
        return 0;
    }

    /** The launcher's start: the activity its intent names, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Application app) throws Exception {
        // The intent names the manifest's launcher activity; a package without one gives null, and
        // the next line then fails. setup runs create, start and resume and makes the activity
        // visible.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The user taps OK on the access-rights dialog and allows storage access. */
    public static void grantStorage(FragmentActivity activity) {
        // The dialog must already be showing under this tag from launch; otherwise dialog is null
        // and this throws.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_SHOW_PERMISSION");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the request but never answers it. So the rights are granted on the
        // application and the result is delivered by hand. A new int array is all zeros, which is
        // PERMISSION_GRANTED for every right.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (loaders query on a worker thread). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 250 rounds with 20 ms sleeps, about five seconds. The sleep gives
        // the worker thread time to post its result back to the main looper.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("media.dir");
        if (dir == null) throw new IllegalArgumentException("name the audio folder with -Dmedia.dir=FOLDER");
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        registerProviders();
        scan(app, new File(dir));
        final FragmentActivity activity = Start.<FragmentActivity>launch(app).get();
        grantStorage(activity);
        final ListView list = activity.findViewById(R.id.audio_list);
        // A false result is ignored, so an empty folder or a slow load still writes a picture,
        // with an empty list.
        waitFor(() -> list.getCount() > 0);
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
