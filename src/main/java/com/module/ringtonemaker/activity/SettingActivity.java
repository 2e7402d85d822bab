/*
 * Settings screen that shows the app's version name and closes on the Up button. Tapping the about
 * row opens an about dialog, and tapping the privacy row opens an external web page. The about
 * dialog is a DialogMessage that is first looked up by tag in the fragment manager, so one already
 * restored after recreation is reused instead of stacked. Its button listener is reattached on
 * every call, holds the activity only through a weak reference, and forwards clicks to
 * dismissDialog.
 */
package com.module.ringtonemaker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.module.ringtonemaker.R;
import com.module.ringtonemaker.dlg.DialogMessage;
import com.module.ringtonemaker.init.CommonUtils;

import java.lang.ref.WeakReference;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The action bar is read only after setupToolbar and may still be null, in which case the
        // title and Up arrow are skipped.
        setupToolbar(R.id.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_label_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.setting_rl_about).setOnClickListener(this);
        findViewById(R.id.setting_rl_privacy_policy).setOnClickListener(this);

        versionText = findViewById(R.id.setting_tv_version);
        // getVersionName returns an empty string when the lookup fails, so the label is blank
        // instead of an exception being thrown.
        versionText.setText(CommonUtils.getVersionName(this));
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_rl_about) {
            showAboutDialog();
        } else if (v.getId() == R.id.setting_rl_privacy_policy) {

            // ACTION_VIEW on an https URI hands the page to whichever app handles web links;
            // startActivity throws ActivityNotFoundException if no app does.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy_policy.html")));
        }
    }

    private void showAboutDialog() {
        // Looking up the tag first keeps a second tap, or a dialog restored after rotation, from
        // showing a duplicate.
        DialogMessage dialog = (DialogMessage)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SHOW_ABOUT");
        if (dialog == null) {
            // A negative resource of 0 means no second button, and false makes the dialog not
            // cancelable, so only OK closes it.
            dialog = DialogMessage.newInstance(R.string.dialog_info, R.string.dialog_desc_about, R.string.dialog_btn_ok, 0, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_ABOUT");
        }
        // Set outside the if because the listener is a plain field that is not kept across
        // recreation; a restored dialog would otherwise have no listener.
        dialog.setClickListener(new DismissClickListener(this));
    }

    private void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Static so it holds no implicit reference to the activity; if the activity has already been
     * collected, a click does nothing.
     */
    private static class DismissClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;
        DismissClickListener (SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();
            if(activity != null) {
                activity.dismissDialog(dialog, which);
            }
        }
    }
}
