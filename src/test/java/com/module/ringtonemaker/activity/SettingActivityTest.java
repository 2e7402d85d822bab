/*
 * Robolectric tests for the settings screen, started the way the main screen starts it, with an
 * explicit intent; each test works on the activity that controller holds. about() finds the about
 * dialog by its tag and returns null once the dialog is gone. The tests use it to check that the
 * dialog shows only once, survives recreation and closes on OK.
 */
package com.module.ringtonemaker.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.module.ringtonemaker.AppTest;
import com.module.ringtonemaker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTest {
    private ActivityController<SettingActivity> controller;

    @Before
    public void openAsMainScreenDoes() {
        controller = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
    }

    private AlertDialog about() {
        return dialog(controller.get(), "TAG_DIALOG_SHOW_ABOUT");
    }

    @Test
    public void versionRowShowsManifestVersionName() {
        // The version row shows the versionName from the manifest.
        assertEquals("1.0", ((TextView) controller.get().findViewById(R.id.setting_tv_version)).getText().toString());
    }

    @Test
    public void aboutShowsOneOkButtonNotCancelableOnceAndOkDismissesEvenAfterRotation() {
        View row = controller.get().findViewById(R.id.setting_rl_about);
        row.performClick();
        AlertDialog dialog = about();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_desc_about),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the OK button is visible; the negative button exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Back does not cancel the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        row.performClick();
        Start.idle();
        // A second tap while the dialog is showing leaves a single dialog fragment.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        click(dialog, OK);
        assertFalse(dialog.isShowing());

        controller.get().findViewById(R.id.setting_rl_about).performClick();
        // The dialog is restored in the recreated activity, and OK on that restored copy dismisses
        // it for good.
        controller.recreate();
        click(about(), OK);
        assertNull(about());
    }

    @Test
    public void privacyPolicyOpensPageInViewer() {
        controller.get().findViewById(R.id.setting_rl_privacy_policy).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The privacy policy row starts a VIEW intent for the policy page.
        assertEquals(Uri.parse("https://app.example/privacy_policy.html"), intent.getData());
    }

    @Test
    public void upClosesScreen() {
        assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(controller.get().isFinishing());
    }
}
