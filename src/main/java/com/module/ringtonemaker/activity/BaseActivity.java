/*
 * Base activity that ContactActivity extends. On API 21 and later it colours the status bar, and
 * it installs a Toolbar as the action bar when a subclass asks for one. It tints option-menu and
 * action-mode icons with one colour and finishes the screen on Up. An AdBanner is created once
 * onCreate has finished and then receives pause, resume, destroy and configuration-change events;
 * each of those is null-checked because the banner exists only after onPostCreate.
 */
package com.module.ringtonemaker.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.module.ringtonemaker.R;
import com.module.ringtonemaker.init.AdBanner;
import com.module.ringtonemaker.init.MenuUtils;

public class BaseActivity extends AppCompatActivity
{

    private Toolbar toolbar;
    private AdBanner adBanner;

    /**
     * Subclasses call this after setContentView, since findViewById needs the inflated layout; the
     * id must name a Toolbar in that layout.
     */
    public void setupToolbar(int id) {
        toolbar = findViewById(id);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The system only draws the colour from setStatusBarColor when this flag is set; both
            // calls exist from API 21 only, hence the version guard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Built in onPostCreate rather than onCreate, so the subclass's onCreate has already set
        // its layout and the banner container can be found.
        adBanner = new AdBanner(this,
                findViewById(R.id.adview_rl_banner));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown, so items added or changed later are tinted
        // too.
        MenuUtils.tintMenuIcons(menu, ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle action bar item clicks here.
        int id = menuItem.getItemId();

        // Up finishes the activity instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        if (mode.getMenu() != null) {
            MenuUtils.tintMenuIcons(mode.getMenu(), ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass call and resumed after it, so it stays active
        // only while the activity is in the foreground.
        if (adBanner != null) {
            adBanner.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adBanner != null) {
            // This callback runs only for changes the manifest says the activity handles itself;
            // the activity is not recreated, so the existing banner is asked to reload.
            adBanner.reload();
        }
    }
}
