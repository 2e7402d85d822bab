/*
 * Lists the device's contacts with their custom ringtones and sets a contact's ringtone when the
 * user taps that contact. A CursorLoader with id 43 queries the contacts provider. onLoadFinished
 * swaps each result into a SimpleCursorAdapter, and its ViewBinder shows a ringtone icon and title
 * only for contacts that have one. The intent's "type" extra picks the mode: with 0, a tap writes
 * the intent's data URI to the contact at once; with any other value, a tap opens the system
 * ringtone picker and onActivityResult writes the chosen tone or clears it. The search view
 * restarts the loader with a name filter as the text changes.
 */
package com.module.ringtonemaker.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.module.ringtonemaker.R;
import com.module.ringtonemaker.init.CommonUtils;

public class ContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    private SimpleCursorAdapter adapter;

    private SearchView searchView;

    private ListView contactList;

    /**
     * Id and display name of the last tapped contact, read afterwards by assignRingtoneToContact
     * or onActivityResult.
     */
    private String selectedName;
    private String selectedId;
    /**
     * Tone written in mode 0, taken from the launching intent's data; it stays null in picker
     * mode.
     */
    private Uri ringtoneUri;

    /**
     * 0 assigns ringtoneUri directly on a tap; any other value from the "type" extra opens the
     * picker instead.
     */
    private int pickerMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the data from the intent
        Intent intent = getIntent();
        // A missing extra yields 0, so a plain launch behaves as direct-assign mode.
        pickerMode = intent.getIntExtra("type", 0);

        // The contact tapped before the activity was recreated, for the picker's result.
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getString("SELECTED_ID");
            selectedName = savedInstanceState.getString("SELECTED_NAME");
        }

        if ( pickerMode == 0 ) {
            ringtoneUri = intent.getData();
        }

        setContentView(R.layout.activity_contact);

        setupToolbar(R.id.toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.context_menu_contact);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        contactList = findViewById(R.id.contact_list);

        try {

            // The from and to arrays pair by position. CUSTOM_RINGTONE feeds both the icon and the
            // title view, and the binder uses the _ID pairing only to set the overflow icon's
            // visibility. The cursor starts as null until the loader delivers one.
            adapter = new SimpleCursorAdapter(
                    this,
                    R.layout.list_contact_item,
                    null,
                    new String[] {
                            ContactsContract.Contacts.CUSTOM_RINGTONE,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.CUSTOM_RINGTONE,
                            ContactsContract.Contacts._ID
                    },
                    new int[] {
                            R.id.row_ringtone,
                            R.id.row_display_name,
                            R.id.row_ringtone_name,
                            R.id.row_menumore
                    },
                    0);

            contactList.setAdapter(adapter);

            // Prepare the loader
            getSupportLoaderManager().initLoader(43, null, this);

            contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // getItem returns the adapter's cursor moved to this row, so the reads below
                    // come from the tapped contact.
                    Cursor cursor = (Cursor) adapter.getItem(position);

                    //Get the selected contact id and name
                    selectedId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    selectedName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                    if (pickerMode == 0) {
                        assignRingtoneToContact();
                    } else {
                        launchRingtonePicker();
                    }
                }
            });

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Returning true for the three views handled here stops SimpleCursorAdapter's
                    // default binding; returning false lets it set the display name as plain text.
                    String columnName = cursor.getColumnName(columnIndex);
                    String value = cursor.getString(columnIndex);

                    if (view.getId() == R.id.row_ringtone) {

                        ImageView imgView = (ImageView)view;

                        if (columnName.equals(ContactsContract.Contacts.CUSTOM_RINGTONE)) {
                            // A null or empty CUSTOM_RINGTONE means the contact has no custom
                            // tone, so the icon is hidden.
                            if (value != null && value.length() > 0) {
                                imgView.setVisibility(View.VISIBLE);
                            }
                            else {
                                imgView.setVisibility(View.GONE);
                            }
                        }

                        return true;
                    }
                    else if (view.getId() == R.id.row_ringtone_name) {

                        TextView textView = (TextView)view;

                        if (value != null && value.length() > 0) {

                            // getRingtone returns null when the URI cannot be resolved; the title
                            // view is then hidden instead of left with a stale value.
                            Ringtone ringtone = RingtoneManager.getRingtone(ContactActivity.this, Uri.parse(value));

                            if (ringtone != null) {
                                textView.setText(ringtone.getTitle(ContactActivity.this));
                                textView.setVisibility(View.VISIBLE);
                            } else {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            textView.setVisibility(View.GONE);
                        }

                        return true;
                    }
                    else if (view.getId() == R.id.row_menumore) {
                        ImageView imgView = (ImageView)view;

                        // The overflow icon is shown only in picker mode.
                        if ( pickerMode == 0 ) {
                            imgView.setVisibility(View.GONE);
                        } else {
                            imgView.setVisibility(View.VISIBLE);
                        }

                        return true;
                    }

                    return false;
                }	// end of setViewValue
            });

        } catch (SecurityException e) {
            CommonUtils.logError("[ContactActivity] SecurityException = " + e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a picker result arriving after the activity was recreated still knows
        // which contact to update.
        outState.putString("SELECTED_ID", selectedId);
        outState.putString("SELECTED_NAME", selectedName);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.contact_options, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);

        // The support SearchView comes from the menu resource; its inner plate, text field and
        // close button are found by their appcompat ids and restyled.
        searchView = (SearchView) searchItem.getActionView();
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.ic_edit);

        final EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(ResourcesCompat.getColor(getResources(), R.color.text_secondary, null));
        searchText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_primary, null));

        final ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_cancel);

        if (searchView != null)
        {
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // Losing focus collapses the search and clears the query. setQuery with submit
                    // false does not submit, but it does trigger onQueryTextChange, and
                    // refreshListView then reloads the unfiltered list.
                    if (!hasFocus)
                    {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                        refreshListView();
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Each text change restarts the loader with the current text. Returning false
                    // leaves the SearchView's default handling in place.
                    refreshListView();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Submitting adds nothing, because the list is already filtered as the user
                    // types.
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle action bar item clicks here.
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void assignRingtoneToContact() {

        CommonUtils.logDebug("[assignRingtoneToContact] SEL_ID = " + selectedId + ", SEL_DISPLAYNAME = " + selectedName);

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, selectedId);

        CommonUtils.logDebug("[assignRingtoneToContact] URI = " + uri.toString());

        // Assign the ringtone to the selected contact
        ContentValues values = new ContentValues();
        // Phone.CUSTOM_RINGTONE and Contacts.CUSTOM_RINGTONE name the same column, which is the
        // one the adapter reads back.
        values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, ringtoneUri.toString());
        getContentResolver().update(uri, values, null, null);

        Toast.makeText(this, String.format(getString(R.string.format_success_contact_ringtone), selectedName), Toast.LENGTH_SHORT).show();

        // Update listview
        adapter.notifyDataSetChanged();
    }

    private void launchRingtonePicker() {
        try
        {
            // Asks the system picker for ringtone-type sounds; the null existing URI means no tone
            // is preselected.
            Intent ringtoneIntent = new Intent(
                    RingtoneManager.ACTION_RINGTONE_PICKER);

            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE);
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    "Select Tone");
            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    (Uri) null);

            // Request code 300 must match the check in onActivityResult.
            startActivityForResult(ringtoneIntent, 300);

        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Check whether the requestCode is RINGTONE_PICKER=300
        if (requestCode == 300 && resultCode == RESULT_OK) {

            // Receive the URI of the selected ringtone
            Uri pickedRingtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            String pickedUri = null;

            if (pickedRingtoneUri != null) {
                pickedUri = pickedRingtoneUri.toString();
            }

            CommonUtils.logDebug("[onActivityResult] _SEL_ID = " + selectedId + ", SEL_DISPLAYNAME = " + selectedName);

            // selectedId comes from the tap, or from saved state if the activity was recreated
            // while the picker was open.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, selectedId);
            CommonUtils.logDebug("[onActivityResult] URI = " + uri.toString());

            // Assign the ringtone to the selected contact
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, pickedUri);
            getContentResolver().update(uri, values, null, null);

            if (pickedUri == null) {
                Toast.makeText(this, R.string.toast_custom_ringtone_removed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, String.format(getString(R.string.format_success_contact_ringtone), selectedName), Toast.LENGTH_SHORT).show();
            }

            // Update listview
            adapter.notifyDataSetChanged();

        }

    }

    private void refreshListView() {

        // The current query becomes the loader argument; empty text leaves the selection unset in
        // onCreateLoader, so every contact is listed.
        String filter = searchView.getQuery().toString();
        CommonUtils.logDebug("[refreshListView] FILTER = " + filter);

        Bundle bundle = new Bundle();
        bundle.putString("SEARCH_FILTER", filter);

        Loader<Cursor> contacts = this.getSupportLoaderManager().getLoader(43);

        // A loader that exists but has been reset is left alone. In every other case restartLoader
        // drops the old load and calls onCreateLoader with the new bundle.
        if (contacts != null) {
            if (!contacts.isReset()) {
                this.getSupportLoaderManager().restartLoader(43, bundle, this);
            }
        } else {
            this.getSupportLoaderManager().restartLoader(43, bundle, this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {

        CommonUtils.logDebug("[onCreateLoader] LOADER");

        // Only the contacts loader is known here; any other id gets null.
        if ( loaderID != 43 ) {
            return null;
        }

        String selection = null;
        String[] selectionArgs = null;

        if (bundle != null) {
            String query = bundle.getString("SEARCH_FILTER");

            if( query != null && query.length() > 0) {
                // The search text is bound as an argument, never put into the SQL itself
                selection = "(DISPLAY_NAME LIKE ?)";
                // Wildcards on both sides match the text anywhere in the name; for example, "an"
                // matches both "Anna" and "Dan", since SQLite's LIKE ignores ASCII case.
                selectionArgs = new String[]{"%" + query + "%"};
            }
        }

        // Creates a new cursor loader
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                selection,
                selectionArgs,
                "DISPLAY_NAME ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        CommonUtils.logDebug("[onLoadFinished] LOADER");

        // swapCursor does not close the previous cursor; the CursorLoader owns its cursors and
        // closes them itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        CommonUtils.logDebug("[onLoaderReset] LOADER");

        // The adapter's reference is dropped before the loader closes the cursor, so the list
        // never reads from a closed cursor.
        adapter.swapCursor(null);
    }

}
