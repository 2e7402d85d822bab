/*
 * Robolectric tests of the app's dialog fragments. Each test shows a dialog in a bare
 * FragmentActivity and runs the main looper with Start.idle so the fragment builds its
 * AlertDialog. It then drives the dialog's buttons and checks what the callback registered before
 * show received.
 */
package com.module.ringtonemaker.dlg;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.module.ringtonemaker.AppTest;
import com.module.ringtonemaker.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DialogsTest extends AppTest {

    @Test
    public void dialogInputEnablesOkOnlyWithTextAndHandsTypedTextToCallback() {
        // setupActivity takes the activity through create, start and resume, so its fragment
        // manager can commit the dialog's show.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        DialogInput input = new DialogInput();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", R.string.dialog_info);
        // An empty starting text is the case under test: OK must start disabled and turn on only
        // once text is typed.
        args.putString("BUNDLE_INPUT_INIT_TEXT", "");
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", R.string.dialog_btn_ok);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", R.string.dialog_btn_cancel);
        input.setArguments(args);
        final List<Object> got = new ArrayList<>();
        // Each call appends the button code and then the text, so a single call leaves exactly two
        // entries, as checked below.
        input.setInputCallback(new DialogInput.InputCallback() {
            @Override
            public void onInput(DialogInterface dialog, int which, String text) {
                got.add(which);
                got.add(text);
            }
        });
        input.show(activity.getSupportFragmentManager(), "input");
        // show only commits a fragment transaction; running the main looper creates the dialog,
        // and without it getDialog would be null.
        Start.idle();

        Button ok = ((AlertDialog) input.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        ((EditText) input.getDialog().findViewById(R.id.edittext)).setText("tone");
        assertTrue(ok.isEnabled());
        click((AlertDialog) input.getDialog(), OK);
        assertEquals(2, got.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, got.get(0));
        assertEquals("tone", got.get(1));
    }

    @Test
    public void dialogProgressHandsButtonPressToListener() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        DialogProgress progress = DialogProgress.newInstance(1001, R.string.dialog_loading, 0, 0, R.string.dialog_btn_cancel);
        final List<Integer> got = new ArrayList<>();
        progress.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                got.add(which);
            }
        });
        progress.show(activity.getSupportFragmentManager(), "progress");
        Start.idle();
        // The dialog was built with a Cancel label; pressing the negative button must reach the
        // listener exactly once.
        click((AlertDialog) progress.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, got.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) got.get(0));
    }
}
