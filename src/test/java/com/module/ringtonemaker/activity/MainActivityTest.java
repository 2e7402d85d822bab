/*
 * Robolectric tests for the main screen, which lists supported audio from the media store and
 * drives edit, delete, set as default, contact assignment, search and the ad banner. Each test
 * seeds media rows with addAudio and starts the screen, either with startMain or with Start.launch
 * followed by a storage grant. The tests then work the UI through helpers: titles and row bind
 * each list position afresh, tapRow clicks a row and returns the row menu dialog, and choose picks
 * a menu item by index (0 Edit, 1 Delete, 2 Set as default, 3 Assign to contact). Dialogs are
 * looked up by tag, and results from started activities are fed back through onActivityResult or
 * the shadow's receiveResult.
 */
package com.module.ringtonemaker.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.module.ringtonemaker.AppTest;
import com.module.ringtonemaker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.Start;
import kr.co.galbenix.ringtonemaker.RingtoneMakerApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private ListView list(Activity main) {
        return main.findViewById(R.id.audio_list);
    }

    private List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        ListView list = list(main);
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) row(main, i).findViewById(R.id.item_tv_title)).getText().toString());
        }
        return titles;
    }

    private View row(Activity main, int position) {
        ListView list = list(main);
        // Binds a new view for the position with no recycled view, so titles always reflects the
        // list's current cursor.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row and returns the row menu that opens. */
    private AlertDialog tapRow(MainActivity main, String title) {
        int position = titles(main).indexOf(title);
        list(main).performItemClick(null, position, position);
        // The row menu is the dialog shown under this tag; a title missing from the list would
        // click position -1.
        return dialog(main, "TAG_DIALOG_SHOW_MENU");
    }

    private void choose(MainActivity main, String title, int item) {
        // Item positions follow the order asserted in rowMenuOffersActionsByTypeOnceAtATime, so
        // item 3 exists only for ringtone rows.
        tapRow(main, title).getListView().performItemClick(null, item, item);
        Start.idle();
    }

    /**
     * Turns a file path into its content URI by looking up the media row's _id, using the first
     * row with that path.
     */
    private Uri uriOf(String path) {
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
            c.moveToFirst();
            return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0));
        }
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void launcherStartThroughApplicationListsScannedFile() throws Exception {
        addAudio("Ringtones/bell.wav", wav(1000));
        // The launcher path runs through the app's own Application subclass.
        assertTrue(app instanceof RingtoneMakerApplication);
        assertEquals(Arrays.asList("bell"), titles(startMain()));
    }

    @Test
    public void listStaysReadableWhenScreenIsRecreated() throws Exception {
        addAudio("Music/song.wav", wav(100));
        // Launched step by step rather than through startMain, so the storage grant and the
        // recreation happen in a set order.
        ActivityController<MainActivity> controller = Start.launch(app);
        Start.grantStorage(controller.get());
        assertTrue(Start.waitFor(() -> list(controller.get()).getCount() == 1));
        // Recreation stands in for a rotation; the new instance must rebuild a readable list that
        // shows the same title.
        MainActivity rotated = controller.recreate().get();
        assertTrue(Start.waitFor(() -> titles(rotated).equals(Arrays.asList("song"))));
    }

    @Test
    public void storagePermissionAskedThenRefusedOrCancelledClosesScreen() throws Exception {
        MainActivity main = Start.<MainActivity>launch(app).get();
        // OK on the rationale dialog triggers the runtime permission request.
        click(dialog(main, "TAG_DIALOG_SHOW_PERMISSION"), OK);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // 410 is the request code the activity expects back in onRequestPermissionsResult for
        // storage.
        assertEquals(410, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // -1 is PackageManager.PERMISSION_DENIED; refusing both permissions finishes the screen
        // and shows a toast saying they are required.
        main.onRequestPermissionsResult(410, request.requestedPermissions, new int[]{-1, -1});
        assertTrue(main.isFinishing());
        assertEquals(app.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());

        MainActivity other = Start.<MainActivity>launch(app).get();
        // Cancelling the rationale dialog also closes the screen.
        dialog(other, "TAG_DIALOG_SHOW_PERMISSION").cancel();
        Start.idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void listShowsSupportedFilesByTitleWithTypeStyleAndLength() throws Exception {
        addAudio("Ringtones/b_ring.wav", wav(2000));
        addAudio("Alarms/c_alarm.mp3", mp3(10));
        addAudio("Notifications/a_note.wav", wav(1000));
        addAudio("Music/d_song.mp3", mp3(10));
        // These two rows must stay out of the list: an .ogg file, whose extension is unsupported,
        // and a .wav under espeak-data, which is excluded by its path.
        for (String path : new String[]{"/Music/e.ogg", "/espeak-data/scratch/f.wav"}) {
            ContentValues values = new ContentValues();
            values.put("_data", media.getRoot() + path);
            values.put("title", "e");
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // A ringtone flag wins over any other.
        ContentValues both = new ContentValues();
        both.put("is_ringtone", 1);
        // Only d_song is flagged, so it shows the ringtone style below even though it lives in
        // Music.
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, both, "title = 'd_song'", null);

        MainActivity main = startMain();
        // Rows are sorted by title, not by folder or insertion order, and the two excluded rows
        // are absent.
        assertEquals(Arrays.asList("a_note", "b_ring", "c_alarm", "d_song"), titles(main));
        // Each pair holds the icon resource and the background colour resource expected for that
        // row's type, in list order.
        int[][] expected = {
                {R.drawable.ic_type_notification, R.color.bg_notification},
                {R.drawable.ic_type_ringtone, R.color.bg_ringtone},
                {R.drawable.ic_type_alarm, R.color.bg_alarm},
                {R.drawable.ic_type_ringtone, R.color.bg_ringtone}};
        for (int i = 0; i < expected.length; i++) {
            View row = row(main, i);
            ImageView icon = row.findViewById(R.id.item_iv_icon);
            assertEquals(expected[i][0], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(app.getColor(expected[i][1]), ((ColorDrawable) row.getBackground()).getColor());
            // No artist was stored for any row, so every row shows this fixed text.
            assertEquals("<unknown>", ((TextView) row.findViewById(R.id.item_tv_artist)).getText().toString());
        }
        TextView ringLength = row(main, 1).findViewById(R.id.item_tv_duration);
        assertEquals(View.VISIBLE, ringLength.getVisibility());
        // The 2000 ms file is shown as minutes and seconds.
        assertEquals("0:02", ringLength.getText().toString());
        // The mp3 alarm row hides its length but keeps its space, because the field is INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, row(main, 2).findViewById(R.id.item_tv_duration).getVisibility());
    }

    @Test
    public void searchFiltersOnTitleArtistOrAlbumAndFocusLossShowsAll() throws Exception {
        addAudio("Music/apple.wav", wav(100));
        addAudio("Music/banana.wav", wav(100));
        addAudio("Music/cherry.wav", wav(100));
        ContentValues artist = new ContentValues();
        artist.put("artist", "Bandit");
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, artist, "title = 'cherry'", null);
        final MainActivity main = startMain();

        // Expands the search item before reaching its SearchView.
        menu(main).findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) menu(main).findItem(R.id.menu_search).getActionView();
        EditText text = search.findViewById(R.id.search_src_text);
        text.requestFocus();
        // "ban" matches banana by its title and cherry by its artist Bandit, so the filter looks
        // past the title; apple matches neither.
        search.setQuery("ban", false);
        assertTrue(Start.waitFor(() -> titles(main).equals(Arrays.asList("banana", "cherry"))));

        text.clearFocus();
        assertTrue(Start.waitFor(() -> list(main).getCount() == 3));
        // Losing focus also empties the query text, not just the filter.
        assertEquals("", search.getQuery().toString());
    }

    @Test
    public void rowMenuOffersActionsByTypeOnceAtATime() throws Exception {
        addAudio("Ringtones/ring.wav", wav(100));
        addAudio("Notifications/note.wav", wav(100));
        addAudio("Music/song.wav", wav(100));
        MainActivity main = startMain();

        String[][] expected = {
                {"ring", "Edit", "Delete", "Set as default ringtone", "Assign to contact"},
                {"note", "Edit", "Delete", "Set as default notification"},
                {"song", "Edit", "Delete"}};
        for (String[] menu : expected) {
            AlertDialog dialog = tapRow(main, menu[0]);
            assertEquals(menu[0], text(dialog, R.id.alertTitle));
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
                items.add(dialog.getListView().getAdapter().getItem(i));
            }
            // Items depend on type: every row gets Edit and Delete, ringtones add the default and
            // contact actions, and notifications add only the default action.
            assertEquals(Arrays.asList(menu).subList(1, menu.length), items);
            // A second tap while the menu is showing must not stack another dialog, so only one
            // fragment remains.
            tapRow(main, menu[0]);
            assertEquals(1, main.getSupportFragmentManager().getFragments().size());
            // Dismissing and idling before the next row lets the fragment go, so the count check
            // also holds on the next loop.
            dialog.dismiss();
            Start.idle();
        }
    }

    @Test
    public void deleteConfirmsByTypeAndArtistThenRemovesFileAndRow() throws Exception {
        File ring = addAudio("Ringtones/ring.wav", wav(100));
        addAudio("Music/song.wav", wav(100));
        ContentValues own = new ContentValues();
        // Setting the artist to the app's own artist name marks ring as made by this app, which
        // changes the delete wording.
        own.put("artist", app.getString(R.string.artist_name));
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, own, "title = 'ring'", null);
        final MainActivity main = startMain();

        choose(main, "song", 1);
        AlertDialog confirm = dialog(main, "TAG_DIALOG_SHOW_DELETE");
        assertEquals(app.getString(R.string.delete_music), text(confirm, R.id.alertTitle));
        assertEquals(app.getString(R.string.confirm_delete_non_ringdroid), text(confirm, android.R.id.message));
        // Cancel leaves song in place, and the test goes on with ring.
        click(confirm, AlertDialog.BUTTON_NEGATIVE);

        choose(main, "ring", 1);
        confirm = dialog(main, "TAG_DIALOG_SHOW_DELETE");
        assertEquals(app.getString(R.string.delete_ringtone), text(confirm, R.id.alertTitle));
        assertEquals(app.getString(R.string.confirm_delete_ringdroid), text(confirm, android.R.id.message));
        titles(main); // rows rebound before OK: the list's cursor moves on
        click(confirm, OK);
        // OK removes both the file on disk and its media row.
        assertFalse(ring.exists());
        assertEquals(0, mediaRows("_data = ?", ring.getPath()));
        assertTrue(Start.waitFor(() -> titles(main).equals(Arrays.asList("song"))));
    }

    @Test
    public void deleteThatFailsShowsAlertWhoseOkClosesScreen() throws Exception {
        // The file is deleted from disk but its media row stays, so the delete attempt fails.
        addAudio("Music/song.wav", wav(100)).delete();
        MainActivity main = startMain();
        choose(main, "song", 1);
        click(dialog(main, "TAG_DIALOG_SHOW_DELETE"), OK);
        AlertDialog alert = dialog(main, "TAG_DIALOG_SHOW_ALERT");
        assertEquals(app.getString(R.string.dialog_desc_delete_failed), text(alert, android.R.id.message));
        click(alert, OK);
        // OK on the failure alert closes the whole screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void setAsDefaultAsksForWriteSettingsThenSetsRingtoneOrNotification() throws Exception {
        File ring = addAudio("Ringtones/ring.wav", wav(100));
        File note = addAudio("Notifications/note.wav", wav(100));
        MainActivity main = startMain();

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying the write-settings app op makes Set as default ask through a dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(main, "ring", 2);
        click(dialog(main, "TAG_DIALOG_WRITE_SETTINGS"), OK);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 3 is the request code under which the return from the settings screen is handled.
        assertEquals(3, settings.requestCode);
        // On return the activity checks the permission again. With it still denied, a cancelled
        // result gives the deny toast and leaves the default unset.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.toast_deny_write_settings), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // This is the same cancelled result, now with the op allowed, and it sets the pending
        // ringtone as default. So the result code is not what decides, and the choice survives the
        // settings round trip.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(uriOf(ring.getPath()), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        // The permission is now held, so the notification default is set at once with no dialog.
        choose(main, "note", 2);
        assertEquals(uriOf(note.getPath()), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(app.getString(R.string.toast_changed_default_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assignToContactAsksForContactsThenOpensContactsScreen() throws Exception {
        File ring = addAudio("Ringtones/ring.wav", wav(100));
        MainActivity main = startMain();

        choose(main, "ring", 3);
        // Assign to contact first asks for contacts access under request code 420.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(420, request.requestCode);
        // When both are denied, the deny toast shows and nothing is opened.
        main.onRequestPermissionsResult(420, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(app.getString(R.string.toast_deny_contacts), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // 0 is PERMISSION_GRANTED. After the grant, the screen starts the contact list in mode 1
        // as a plain start, not for a result, instead of assigning the tapped row.
        main.onRequestPermissionsResult(420, request.requestedPermissions, new int[]{0, 0});
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("type", -1));

        // With access already held, the same item starts the contact screen for a result in mode
        // 0, with the row's media URI as data, under request code 2.
        choose(main, "ring", 3);
        ShadowActivity.IntentForResult assign = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), assign.intent.getComponent().getClassName());
        assertEquals(0, assign.intent.getIntExtra("type", -1));
        assertEquals(uriOf(ring.getPath()), assign.intent.getData());
        assertEquals(2, assign.requestCode);
    }

    @Test
    public void optionsMenuOpensContactsAndSettings() throws Exception {
        addAudio("Music/song.wav", wav(100));
        MainActivity main = startMain();
        // Granted up front so the contacts menu item opens the screen without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertTrue(main.onOptionsItemSelected(menu(main).findItem(R.id.menu_setcontact)));
        Intent contacts = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(1, contacts.getIntExtra("type", -1));
        assertTrue(main.onOptionsItemSelected(menu(main).findItem(R.id.menu_settings)));
        // The settings item opens SettingActivity.
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinThreeSecondsCloses() throws Exception {
        addAudio("Music/song.wav", wav(100));
        MainActivity main = startMain();
        main.onBackPressed();
        assertEquals(app.getString(R.string.toast_backpressed), ShadowToast.getTextOfLatestToast());
        // Waits out the three-second window, so the next back press counts as a first press again.
        Thread.sleep(3000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // That second press showed its own toast instead of closing the screen.
        assertEquals(2, ShadowToast.shownToastCount());
        // This press falls within the window of the previous one, so it closes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void getContentHandsEditorOrContactsResultToCallerLauncherStays() throws Exception {
        addAudio("Ringtones/ring.wav", wav(100));
        MainActivity launched = startMain();
        choose(launched, "ring", 0);
        ShadowActivity.IntentForResult edit = shadowOf(launched).getNextStartedActivityForResult();
        assertEquals(1, edit.requestCode);
        // A launcher start passes false for was_get_content_intent to the editor, which it starts
        // under request code 1.
        assertFalse(edit.intent.getBooleanExtra("was_get_content_intent", true));
        shadowOf(launched).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        // When the screen is not picking content, an editor result leaves the list open.
        assertFalse(launched.isFinishing());

        // 1 is the editor's request code and 2 the contact screen's; under ACTION_GET_CONTENT
        // either result is handed back to the caller and the screen finishes.
        for (int code : new int[]{1, 2}) {
            Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
            MainActivity main = Robolectric.buildActivity(MainActivity.class, get).setup().get();
            Intent result = new Intent().setData(Uri.parse("content://media/external/audio/media/7"));
            main.onActivityResult(code, Activity.RESULT_OK, result);
            assertTrue(main.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
            assertEquals(result, shadowOf(main).getResultIntent());
        }
    }

    @Test
    public void adBannerJoinsContainerOnceLoadedAndLeavesOnDestroy() throws Exception {
        addAudio("Music/song.wav", wav(100));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        RelativeLayout banner = controller.get().findViewById(R.id.adview_rl_banner);
        // The banner is attached only once loading finishes, so the container is checked after
        // idling.
        Start.idle();
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        controller.pause().resume();
        // Pausing and resuming must not add a second AdView.
        assertEquals(1, banner.getChildCount());
        controller.pause().stop().destroy();
        // Destroy takes the AdView out of its container.
        assertEquals(0, banner.getChildCount());
    }
}
