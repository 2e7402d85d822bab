/*
 * Robolectric tests for the contact screen. They run against a content resolver that
 * makeContactsAndTone seeds with one audio file and three contacts. The contacts' custom ringtones
 * are that file, none, and a media URI with no row behind it. open starts the screen in one of its
 * two modes and waits until all three contacts are listed, and row, names and tap read or click
 * rows through the list adapter. Each test checks the outcome by reading the contact's
 * CUSTOM_RINGTONE column back through ringtoneOf.
 */
package com.module.ringtonemaker.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.module.ringtonemaker.AppTest;
import com.module.ringtonemaker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactActivityTest extends AppTest {
    private Uri tone;
    private ActivityController<ContactActivity> controller;

    @Before
    public void makeContactsAndTone() throws Exception {
        addAudio("Ringtones/bell.wav", wav(100));
        // The URI assumes the bell file is the first media row, with id 1; both Zoe's ringtone and
        // the mode 0 intent data point at it.
        tone = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        contact("Zoe", tone.toString());
        contact("Anna", null);
        // Joanna's ringtone points at a media id that has no row, so her row can show the ringtone
        // icon but has no title to show.
        contact("Joanna", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/99");
    }

    private void contact(String name, String ringtone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Reads the custom ringtone column of the first contact with exactly this display name; it
     * returns null when the column was never set, as for Anna.
     */
    private String ringtoneOf(String name) {
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, "display_name = ?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Opened as the main screen opens it: mode 0 with a ringtone row's URI, or mode 1. */
    private ContactActivity open(int mode) throws Exception {
        // Mode 1 carries no data, so the screen has no ringtone of its own and must get one from
        // the picker.
        Intent intent = new Intent(Intent.ACTION_EDIT, mode == 0 ? tone : null).putExtra("type", mode);
        intent.setClassName("com.example.ringtonemaker", ContactActivity.class.getName());
        controller = Robolectric.buildActivity(ContactActivity.class, intent).setup();
        final ContactActivity activity = controller.get();
        // Fails the test unless all three seeded contacts end up in the list.
        assertTrue(Start.waitFor(() -> list(activity).getCount() == 3));
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.contact_list);
    }

    private static View row(Activity activity, int position) {
        // Builds a fresh row view from the adapter with no recycled view, so each check sees only
        // the binding for that position.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.row_display_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, String name) {
        int position = names(activity).indexOf(name);
        // The item id passed is the position itself; a name that is not in the list gives position
        // -1 here.
        list(activity).performItemClick(null, position, position);
        Start.idle();
    }

    @Test
    public void listShowsContactsByNameWithRingtoneTitleAndMoreIconInModeOne() throws Exception {
        ContactActivity activity = open(1);
        // Rows are ordered by display name, not in insertion order (Zoe, Anna, Joanna).
        assertEquals(Arrays.asList("Anna", "Joanna", "Zoe"), names(activity));
        // The icon shows for any contact with a ringtone set, even Joanna's unresolvable one. The
        // title shows only when the URI resolves to a media row, which is true for Zoe alone.
        int[] icon = {View.GONE, View.VISIBLE, View.VISIBLE};
        int[] title = {View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            assertEquals(icon[i], row(activity, i).findViewById(R.id.row_ringtone).getVisibility());
            assertEquals(title[i], row(activity, i).findViewById(R.id.row_ringtone_name).getVisibility());
            assertEquals(View.VISIBLE, row(activity, i).findViewById(R.id.row_menumore).getVisibility());
        }
        // The title shown is the audio file's name without its extension.
        assertEquals("bell", ((TextView) row(activity, 2).findViewById(R.id.row_ringtone_name)).getText().toString());
        // In mode 0 the overflow icon is hidden, because a tap assigns the carried ringtone at
        // once.
        assertEquals(View.GONE, row(open(0), 0).findViewById(R.id.row_menumore).getVisibility());
    }

    @Test
    public void searchFiltersOnNameAndFocusLossShowsAll() throws Exception {
        final ContactActivity activity = open(1);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        EditText text = search.findViewById(R.id.search_src_text);
        text.requestFocus();
        // Matching ignores case and finds the text anywhere in the name: "ann" keeps Anna and
        // Joanna and drops Zoe.
        search.setQuery("ann", false);
        assertTrue(Start.waitFor(() -> names(activity).equals(Arrays.asList("Anna", "Joanna"))));
        // Losing focus on the search text brings back the full list.
        text.clearFocus();
        assertTrue(Start.waitFor(() -> list(activity).getCount() == 3));
    }

    @Test
    public void modeZeroTapAssignsTheRowsRingtone() throws Exception {
        ContactActivity activity = open(0);
        tap(activity, "Anna");
        assertEquals(tone.toString(), ringtoneOf("Anna"));
        assertEquals(String.format(app.getString(R.string.format_success_contact_ringtone), "Anna"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeOnePickerSetsClearsOrLeavesContactsRingtone() throws Exception {
        ContactActivity activity = open(1);
        tap(activity, "Anna");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker's result is applied only when it comes back under request code 300.
        assertEquals(300, picker.requestCode);
        // The recreated instance still applies the result to Anna, so the tapped contact has to be
        // kept across recreation.
        activity = controller.recreate().get(); // e.g. the process was ended while the picker was open
        activity.onActivityResult(300, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ringtoneOf("Anna"));
        assertEquals(String.format(app.getString(R.string.format_success_contact_ringtone), "Anna"),
                ShadowToast.getTextOfLatestToast());

        // A cancelled picker leaves the ringtone already stored untouched.
        activity.onActivityResult(300, Activity.RESULT_CANCELED, null);
        assertEquals(tone.toString(), ringtoneOf("Anna"));

        // An OK result with no picked-URI extra clears the contact's ringtone and shows the
        // removal toast instead of the success one.
        activity.onActivityResult(300, Activity.RESULT_OK, new Intent());
        assertNull(ringtoneOf("Anna"));
        assertEquals(app.getString(R.string.toast_custom_ringtone_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upClosesScreen() throws Exception {
        ContactActivity activity = open(1);
        // The home (up) item is handled and closes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
