/*
 * Lists audio files from the external MediaStore audio table in a searchable list and runs actions
 * on the track the user taps: edit it, delete it, make it the default ringtone or notification, or
 * assign it to a contact. At startup the storage permission is checked first, and setupAudioList
 * builds the adapter and starts loader 42 only once that permission is granted. onCreateLoader
 * builds loader 42's query from the supported extensions and the search text, and onLoadFinished
 * swaps each result into the adapter. A tap copies the row into selectedCursor and opens a menu
 * dialog, and each later action reads that copy. Dialogs are fragments looked up by tag; their
 * static listeners hold the activity weakly and forward clicks to private handlers.
 */
package com.module.ringtonemaker.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.module.ringtonemaker.R;
import com.module.ringtonemaker.audio.AudioSupport;
import com.module.ringtonemaker.config.AppConfig;
import com.module.ringtonemaker.dlg.DialogList;
import com.module.ringtonemaker.dlg.DialogMessage;
import com.module.ringtonemaker.init.CommonUtils;
import com.module.ringtonemaker.init.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the loader callbacks so that loader 42 delivers its cursors straight into this
 * activity's adapter.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Passes the chosen index to handleMenuChoice and then dismisses the dialog itself. If the
     * weak reference has already been cleared, the choice is dropped but the dialog is still
     * dismissed.
     */
    private static class MenuChoiceListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        MenuChoiceListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void onClick(DialogInterface dialog, int which) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) mainActivity.handleMenuChoice(which);
            dialog.dismiss();
        }
    }

    /**
     * Forwards clicks on the storage-permission dialog; dismissal is left to
     * onPermissionDialogClick.
     */
    private static class PermissionListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        PermissionListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void onClick(DialogInterface dialog, int which) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) mainActivity.onPermissionDialogClick(dialog, which);
        }
    }

    /**
     * Forwards clicks on the delete confirmation. The handler decides whether to dismiss, because
     * a failed delete leaves the dialog open.
     */
    private static class DeleteListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        DeleteListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) mainActivity.onDeleteDialogClick(dialog, whichButton);
        }
    }

    /**
     * Forwards the alert acknowledgement to onAlertDialogClick, which finishes the activity.
     */
    private static class AlertListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        AlertListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) mainActivity.onAlertDialogClick(dialog, whichButton);
        }
    }

    /**
     * Forwards clicks on the write-settings explanation to onWriteSettingsDialogClick.
     */
    private static class WriteSettingsListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        WriteSettingsListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null)
                mainActivity.onWriteSettingsDialogClick(dialog, whichButton);
        }
    }

    /**
     * Handles cancelling the permission dialog, for example with back, which ends the activity
     * through onPermissionDialogCancel.
     */
    private static class CancelListener implements DialogInterface.OnCancelListener {
        WeakReference<MainActivity> activityRef;

        CancelListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) mainActivity.onPermissionDialogCancel(dialog);
        }
    }

    /**
     * True when the activity was launched with ACTION_GET_CONTENT. In that case the results from
     * request codes 1 and 2 are returned to the caller and the activity closes.
     */
    private boolean fromGetContent;
    /**
     * When true, the query matches every path instead of only the supported extensions.
     */
    private boolean showAllFiles = false;
    private ListView audioList;
    private SimpleCursorAdapter audioAdapter;
    /**
     * A one-row copy of the last tapped item. It is null until the first tap and is the only
     * source that edit, delete, default and contact actions read from.
     */
    private Cursor selectedCursor;
    private SearchView searchView;
    /**
     * Together with lastBackPressTime, this forms the two-press exit window; onResume clears both.
     */
    private boolean backPressPending = false;
    private long lastBackPressTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Mobile Ads SDK with the app id before any layout is set.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        Intent intent = getIntent();
        String actionName = intent.getAction();
        // Compares against the intent action so that onActivityResult knows whether to pass a
        // result back.
        fromGetContent = actionName.equals(Intent.ACTION_GET_CONTENT);

        setContentView(R.layout.activity_main);
        setupToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.toolbar_title);
        }

        audioList = findViewById(R.id.audio_list);
        // Without both storage permissions, the list is not built here; the dialog leads to
        // request 410, and that result builds the list.
        if (!hasStoragePermission()) {
            showPermissionDialog();
        } else {
            setupAudioList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the permissions again instead of reading grantResults, so a grant of only one of
        // the two permissions still counts as refused.
        switch (requestCode) {
            case 410:
                // If storage is refused the app cannot list anything, so the activity ends; if it
                // is granted, the list is built now.
                if (!hasStoragePermission()) {
                    Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    setupAudioList();
                }
                break;

            case 420:
                // On a contacts grant, this opens the same screen with type 1 that the options
                // menu opens, not the per-track type 0 screen from chooseContactForRingtone.
                if (!hasContactsPermission()) { // Permission denied.
                    Toast.makeText(this, R.string.toast_deny_contacts, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each return to the screen restarts the back-press window and clears and collapses any
        // open search.
        backPressPending = false;
        lastBackPressTime = -1;
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes whatever cursor the adapter holds last, then drops the adapter. On a configuration
        // change the loader and its cursor are kept for the new activity, so it stays open.
        if (audioAdapter != null) {
            Cursor cursor = audioAdapter.getCursor();
            if (cursor != null && !isChangingConfigurations()) {
                cursor.close();
            }
            audioAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A second back press within 3 seconds closes the activity.
        long currentTime = System.currentTimeMillis();
        if (backPressPending && currentTime - lastBackPressTime < 3000) {
            finish();
        } else {
            // The first press, or a press after the window has lapsed, opens a new window.
            // Example: presses at 10000 and 12500 ms exit, since the gap of 2500 is under 3000;
            // presses at 10000 and 13500 only reopen the window.
            backPressPending = true;
            lastBackPressTime = currentTime;
            Toast.makeText(this, R.string.toast_backpressed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter starts with no cursor. The query under loader id 42 supplies it, and the same id
     * is used in refreshListView and the onCreateLoader switch.
     */
    private void setupAudioList() {
        try {
            // Bind the audio columns to the list item views; the cursor arrives from the loader.
            audioAdapter = new SimpleCursorAdapter(
                    MainActivity.this,
                    R.layout.list_audio_item,
                    null,
                    new String[]{"artist", "album", "title", "duration", "_id"},
                    new int[]{R.id.item_tv_artist, R.id.item_tv_album,
                            R.id.item_tv_title, R.id.item_tv_duration,
                            R.id.item_iv_icon},
                    SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            );
            audioList.setAdapter(audioAdapter);
            // initLoader reuses an existing loader 42 and its last cursor if one is present;
            // otherwise onCreateLoader runs with null args, which means no search filter.
            getSupportLoaderManager().initLoader(42, null, this);

            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every later row action reads its columns from selectedCursor. The adapter's
                    // cursor moves whenever rows are bound, so the tapped row is copied.
                    Cursor row = (Cursor) audioAdapter.getItem(position);
                    MatrixCursor copy = new MatrixCursor(row.getColumnNames(), 1);
                    Object[] values = new Object[row.getColumnCount()];
                    // Every column is copied as a string. Later getInt calls on the copy parse
                    // that text, for example "1" for is_ringtone, and a null column reads back as
                    // 0.
                    for (int i = 0; i < values.length; i++) values[i] = row.getString(i);
                    copy.addRow(values);
                    copy.moveToFirst();
                    selectedCursor = copy;
                    showItemMenu();
                }
            });
        } catch (SecurityException e) {
            CommonUtils.logError("[setupAudioList] SecurityException = " + e);
        } catch (IllegalArgumentException e) {
            CommonUtils.logError("[setupAudioList] IllegalArgumentException = " + e);
        }
        // Binds the icon and duration views directly and returns false for every other view, so
        // SimpleCursorAdapter sets their text from the cursor as usual.
        audioAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The icon view is mapped to _id, but that value is ignored; styleAudioItem picks
                // the image from the type flags.
                if (view.getId() == R.id.item_iv_icon) {
                    styleAudioItem((ImageView) view, cursor);
                    return true;
                } else if (view.getId() == R.id.item_tv_duration) {
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                    TextView tv = (TextView) view;
                    // Starts hidden so that a duration of zero or less shows nothing; INVISIBLE
                    // rather than GONE keeps the row layout stable.
                    tv.setVisibility(View.INVISIBLE);
                    if (duration > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(CommonUtils.formatDuration(duration));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only the first true flag, checked in the order ringtone, alarm, notification, music, picks
     * the icon and row background. For example, a row flagged as both alarm and music gets the
     * alarm look.
     */
    private void styleAudioItem(ImageView iconView, Cursor cursor) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow("is_ringtone")) != 0) {
            iconView.setImageResource(R.drawable.ic_type_ringtone);
            ((View) iconView.getParent()).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_ringtone, null));
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow("is_alarm")) != 0) {
            iconView.setImageResource(R.drawable.ic_type_alarm);
            ((View) iconView.getParent()).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_alarm, null));
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow("is_notification")) != 0) {
            iconView.setImageResource(R.drawable.ic_type_notification);
            ((View) iconView.getParent()).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_notification, null));
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow("is_music")) != 0) {
            iconView.setImageResource(R.drawable.ic_type_music);
            ((View) iconView.getParent()).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_music, null));
        }

        // An unsupported path replaces the type color with the unsupported color but keeps the
        // type icon.
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        if (!AudioSupport.isSupported(filePath)) {
            ((View) iconView.getParent()).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_unsupported, null));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CommonUtils.logDebug("[onActivityResult] requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Codes 1 (editor) and 2 (contact screen) matter only for a get-content launch, where the
        // returned intent is passed on as RESULT_OK and the activity closes.
        switch (requestCode) {
            case 1:
                if (fromGetContent) {
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            case 2:
                if (fromGetContent) {
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            // Code 3 comes back from the write-settings screen, so canWrite is checked again,
            // because the user may have left without allowing it.
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        setAsDefaultRingtone();
                    } else {
                        Toast.makeText(this, R.string.toast_deny_write_settings, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_options, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        // Restyles the SearchView's internal plate, text field and close button by their
        // support-library ids.
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.ic_edit);
        EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(ResourcesCompat.getColor(getResources(), R.color.text_secondary, null));
        searchText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_primary, null));
        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_cancel);
        if (searchView != null) {
            // Losing focus collapses the search, empties the query and reloads, so the unfiltered
            // list comes back.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                        refreshListView();
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change to the text restarts loader 42 with the current query; returning
                    // false keeps the SearchView's default handling.
                    refreshListView();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Follows the same contacts flow as result 420: it asks for permission first, otherwise it
        // opens ContactActivity with type 1.
        if (item.getItemId() == R.id.menu_setcontact) {
            if (!hasContactsPermission()) {
                ActivityCompat.requestPermissions(this, AppConfig.contactPermissions, 420);
            } else {
                Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * The filter travels in the loader bundle under "SEARCH_FILTER", the key that onCreateLoader
     * reads back.
     */
    private void refreshListView() {
        String filter = searchView.getQuery().toString();
        CommonUtils.logDebug("[refreshListView] FILTER = " + filter);

        Bundle bundle = new Bundle();
        bundle.putString("SEARCH_FILTER", filter);
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(42);
        // The restart is skipped only when loader 42 exists but is in the reset state; when no
        // loader exists yet, restartLoader creates one with the bundle.
        if (loader != null) {
            if (!loader.isReset()) {
                getSupportLoaderManager().restartLoader(42, bundle, this);
            }
        } else {
            getSupportLoaderManager().restartLoader(42, bundle, this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CommonUtils.logDebug("[onCreateLoader] LOADER");
        switch (id) {
            case 42:
                ArrayList<String> bindArgs = new ArrayList<>();
                String filterString = "";
                // This branch uses a single "%" pattern, so any path matches.
                if (showAllFiles) {
                    filterString = "(_DATA LIKE ?)";
                    bindArgs.add("%");
                } else {
                    // Builds one LIKE term per extension. For example, with extensions {"mp3",
                    // "wav"} the result is "(((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT
                    // LIKE ?)" with args "%.mp3", "%.wav" and the scratch pattern.
                    filterString = "(";
                    String[] extensions = AudioSupport.getSupportedExtensions();
                    for (String e : extensions) {
                        bindArgs.add("%." + e);
                        // While filterString is still just "(", its length is 1, so no OR is
                        // placed before the first term.
                        if (filterString.length() > 1) filterString += " OR ";
                        filterString += "(_DATA LIKE ?)";
                    }
                    filterString += ")";
                    // Leave out eSpeak scratch files.
                    filterString = "(" + filterString + ") AND (_DATA NOT LIKE ?)";
                    bindArgs.add("%espeak-data/scratch%");
                }
                // The search text is wrapped in % so it matches anywhere in the title, artist or
                // album. Its three copies are appended after the path args so that the arguments
                // line up with the ? order, and a % or _ typed by the user acts as a LIKE
                // wildcard.
                if (args != null) {
                    String searchFilter = args.getString("SEARCH_FILTER");
                    if (searchFilter != null && searchFilter.length() > 0) {
                        String searchString = "%" + searchFilter + "%";
                        filterString = "(" + filterString + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
                        bindArgs.add(searchString);
                        bindArgs.add(searchString);
                        bindArgs.add(searchString);
                    }
                }
                String[] bindingArgs = bindArgs.toArray(new String[bindArgs.size()]);
                // Rows are sorted by title ascending. AppConfig.audioColumns must contain every
                // column read later through getColumnIndexOrThrow, including _id, _data, title,
                // artist, album, duration and the is_ flags, or binding and actions throw.
                return new CursorLoader(
                        this,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        AppConfig.audioColumns,
                        filterString,
                        bindingArgs,
                        MediaStore.Audio.Media.TITLE + " ASC"
                );
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        CommonUtils.logDebug("[onLoadFinished] LOADER");
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers
        // and closes them.
        audioAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        CommonUtils.logDebug("[onLoaderReset] LOADER");
        // Drops the adapter's reference before the loader releases its cursor.
        audioAdapter.swapCursor(null);
    }

    private boolean hasStoragePermission() {
        // Both read and write must be granted; either one alone counts as missing.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactsPermission() {
        // Both write and read contacts must be granted for the contact screens to open.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void openRingdroidEditor() {
        String filePath = selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("_data"));
        CommonUtils.logDebug("[openRingdroidEditor] FILEPATH = " + filePath);
        try {
            // The raw file path, not a content URI, becomes the intent data. The activity is
            // targeted by explicit class name, the get-content flag travels as an extra, and
            // request code 1 routes the outcome back.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filePath));
            intent.putExtra("was_get_content_intent", fromGetContent);
            intent.setClassName("com.example.ringtonemaker", "com.module.ringtonemaker.activity.AudioEditActivity");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            CommonUtils.logError("[openRingdroidEditor] Exception = " + e);
        }
    }

    private void showDeleteConfirm() {
        int titleId = R.string.delete_audio;
        int messageId = R.string.confirm_delete_non_ringdroid;

        String artist = selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("artist"));
        // The message switches to the confirm_delete_ringdroid text when the artist equals the
        // artist_name string resource.
        if (artist.equals(getResources().getText(R.string.artist_name))) {
            messageId = R.string.confirm_delete_ringdroid;
        }
        // The title follows the first true type flag, using the same order as styleAudioItem, and
        // keeps the generic delete_audio text when no flag is set.
        if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_ringtone")) != 0) {
            titleId = R.string.delete_ringtone;
        } else if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_alarm")) != 0) {
            titleId = R.string.delete_alarm;
        } else if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_notification")) != 0) {
            titleId = R.string.delete_notification;
        } else if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_music")) != 0) {
            titleId = R.string.delete_music;
        }

        showDeleteDialog(titleId, messageId);
    }

    private void setAsDefaultRingtone() {
        // Only two outcomes exist: a row flagged as ringtone becomes the default ringtone, and any
        // other row becomes the default notification. The menu offers this action only for
        // ringtone and notification rows.
        if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_ringtone")) != 0) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, getItemUri());
            Toast.makeText(this, R.string.toast_changed_default_ringtone, Toast.LENGTH_SHORT).show();
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, getItemUri());
            Toast.makeText(this, R.string.toast_changed_default_notification, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean chooseContactForRingtone() {
        try {
            // Without permission this only makes the request. The 420 result then opens
            // ContactActivity with type 1, so this track's type 0 intent is not sent until the
            // user chooses the action again.
            if (!hasContactsPermission()) {
                ActivityCompat.requestPermissions(this, AppConfig.contactPermissions, 420);
            } else {
                Intent intent = new Intent(Intent.ACTION_EDIT, getItemUri());
                intent.setClassName("com.example.ringtonemaker", "com.module.ringtonemaker.activity.ContactActivity");
                intent.putExtra("type", 0);
                // Request code 2 brings the contact screen's result back, which is passed on only
                // in a get-content launch.
                startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            CommonUtils.logError("[chooseContactForRingtone] Exception = " + e);
        }
        return true;
    }

    private Uri getItemUri() {
        String itemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                + "/" + selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("_id"));
        CommonUtils.logDebug("[getItemUri] item_uri = " + itemUri);
        return Uri.parse(itemUri);
    }

    private void handleMenuChoice(int item) {
        // Indices follow showItemMenu's list order: 0 edit, 1 delete, 2 default, 3 contact. Index
        // 3 exists only for ringtone rows.
        if (item == 0) {
            openRingdroidEditor();
        } else if (item == 1) {
            showDeleteConfirm();
        } else if (item == 2) {
            // From Android 6.0 onward, changing the default ringtone needs the write-settings
            // grant, so the explanation dialog comes first; earlier versions set it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    showWriteSettingsDialog();
                } else {
                    setAsDefaultRingtone();
                }
            } else {
                setAsDefaultRingtone();
            }
        } else if (item == 3) {
            chooseContactForRingtone();
        }
    }

    private void showItemMenu() {
        String title = selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("title"));
        ArrayList<String> itemsList = new ArrayList<String>();
        itemsList.add(this.getString(R.string.context_menu_edit));
        itemsList.add(this.getString(R.string.context_menu_delete));
        // Ringtone rows get both the default and the contact entries, notification rows get only
        // the default entry, and other rows keep just edit and delete, giving 4, 3 or 2 items.
        if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_ringtone")) != 0) {
            itemsList.add(this.getString(R.string.context_menu_default_ringtone));
            itemsList.add(this.getString(R.string.context_menu_contact));
        } else if (selectedCursor.getInt(selectedCursor.getColumnIndexOrThrow("is_notification")) != 0) {
            itemsList.add(this.getString(R.string.context_menu_default_notification));
        }
        String[] items = itemsList.toArray(new String[itemsList.size()]);

        // If a menu is already showing under this tag, the tap opens no second one, although
        // selectedCursor has already been replaced.
        if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_MENU") == null) {
            DialogList dlg = DialogList.newInstance(1110, title, items);
            dlg.setClickListener(new MenuChoiceListener(MainActivity.this));
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_MENU");
        }
    }

    private void showPermissionDialog() {
        DialogMessage dlg;
        Fragment frg = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_PERMISSION");
        // A dialog found by tag, for example after recreation, is reused instead of shown twice.
        // Listeners are attached in both branches so that the dialog reports to this activity
        // instance.
        if (frg == null) {
            dlg = DialogMessage.newInstance(
                    R.string.dialog_rights,
                    R.string.dialog_desc_access_rights,
                    R.string.dialog_btn_ok,
                    0,
                    false
            );
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_PERMISSION");
        } else {
            dlg = (DialogMessage) frg;
        }
        dlg.setClickListener(new PermissionListener(MainActivity.this));
        dlg.setCancelListener(new CancelListener(MainActivity.this));
    }

    private void onPermissionDialogClick(DialogInterface dialog, int whichButton) {
        // The positive button requests the storage permissions under code 410. Any other button
        // only dismisses, leaving the list unbuilt until the next launch.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            ActivityCompat.requestPermissions(this, AppConfig.storagePermissions, 410);
        }
        dialog.dismiss();
    }

    private void onPermissionDialogCancel(DialogInterface dialog) {
        Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();
        // Cancelling counts as refusing, so the activity closes because it has nothing it can
        // show.
        finish();
    }

    private void showWriteSettingsDialog() {
        DialogMessage dlg;
        Fragment frg = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_WRITE_SETTINGS");
        if (frg == null) {
            dlg = DialogMessage.newInstance(
                    R.string.dialog_info,
                    R.string.dialog_desc_permission_require_write_settings,
                    R.string.dialog_btn_ok,
                    R.string.dialog_btn_cancel,
                    false
            );
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_WRITE_SETTINGS");
        } else {
            dlg = (DialogMessage) frg;
        }
        // As with the other dialogs, a fresh listener is set even on a reused fragment, so clicks
        // reach this instance.
        dlg.setClickListener(new WriteSettingsListener(MainActivity.this));
    }

    private void onWriteSettingsDialogClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Opens the system write-settings screen for this package; the outcome returns as
            // request code 3.
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName())),
                    3);
        }
        dialog.dismiss();
    }

    private void showDeleteDialog(int titleId, int msgId) {
        DialogMessage dlg;
        Fragment frg = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_DELETE");
        // A dialog already present under this tag keeps its earlier title and message; only its
        // listener is replaced.
        if (frg == null) {
            dlg = DialogMessage.newInstance(
                    titleId,
                    msgId,
                    R.string.dialog_btn_ok,
                    R.string.dialog_btn_cancel,
                    false
            );
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_DELETE");
        } else {
            dlg = (DialogMessage) frg;
        }
        dlg.setClickListener(new DeleteListener(MainActivity.this));
    }

    private void onDeleteDialogClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            String filePath = selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("_data"));
            // The file is deleted from disk first. On failure the return skips dismiss, so the
            // confirmation stays open beneath the failure alert.
            if (!new File(filePath).delete()) {
                showAlertDialog(R.string.dialog_desc_delete_failed);
                return;
            } else {
                try {
                    // The media record is removed by path only after the file is gone; an error
                    // here is only logged.
                    MediaUtils.deleteByPaths(this, filePath);
                } catch (Exception e) {
                    CommonUtils.logError("[onDeleteDialogClick] Exception = " + e);
                }
            }
        }
        dialog.dismiss();
    }

    private void showAlertDialog(int msgId) {
        DialogMessage dlg;
        Fragment frg = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_ALERT");
        // Like the other dialogs, this one is reused by tag and gets only a positive button,
        // labelled OK.
        if (frg == null) {
            dlg = DialogMessage.newInstance(
                    R.string.dialog_info,
                    msgId,
                    R.string.dialog_btn_ok,
                    0,
                    false
            );
            dlg.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_ALERT");
        } else {
            dlg = (DialogMessage) frg;
        }
        dlg.setClickListener(new AlertListener(MainActivity.this));
    }

    private void onAlertDialogClick(DialogInterface dialog, int whichButton) {
        // Acknowledging any alert closes the whole activity, not just the dialog.
        finish();
        dialog.dismiss();
    }
}
