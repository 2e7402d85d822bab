/*
 * Dialog fragment that shows a title, a message and up to two buttons, all taken from a Bundle
 * filled by one of the two newInstance factories. The message comes from a resource id or a
 * string, and a button is added only when its resource id is non-zero. Button clicks and
 * cancellation are forwarded to listeners set on the fragment. These listeners are plain fields
 * lost on recreation, so callers reattach them, as SettingActivity does after finding the dialog
 * by tag.
 */
package com.module.ringtonemaker.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.module.ringtonemaker.R;

public class DialogMessage extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * A resource id of 0 leaves that part out; cancelable false means a back press or an outside
     * tap does not dismiss the dialog.
     */
    public static DialogMessage newInstance(int titleRes, int messageRes, int positiveButtonRes, int negativeButtonRes, boolean cancelable) {
        DialogMessage dlg = new DialogMessage();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", titleRes);
        args.putInt("BUNDLE_MESSAGE_RES_ID", messageRes);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveButtonRes);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeButtonRes);
        args.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dlg.setArguments(args);

        return dlg;
    }

    public static DialogMessage newInstance(int titleRes, String messageText, int positiveButtonRes, int negativeButtonRes, boolean cancelable) {
        DialogMessage dlg = new DialogMessage();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", titleRes);
        args.putString("BUNDLE_MESSAGE_TEXT", messageText);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveButtonRes);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeButtonRes);
        args.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleRes = args.getInt("BUNDLE_TITLE_RES_ID", 0);
        int messageRes = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        String messageText = args.getString("BUNDLE_MESSAGE_TEXT");
        int positiveRes = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeRes = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        // The default of true applies only when the key is absent, and both factories always write
        // it.
        boolean cancelable = args.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        // Checked after messageRes, so a non-empty string replaces a resource message.
        if (messageText != null && !messageText.isEmpty()) {
            builder.setMessage(messageText);
        }
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, this);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, this);
        }
        // The fragment's flag: DialogFragment sets it on the dialog it shows, over the builder's.
        setCancelable(cancelable);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, the click is ignored here, though AlertDialog still closes itself
        // after a button press.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for a back press or an outside tap when the dialog is cancelable, not for button
        // clicks, so cancelListener sees only those cases.
        super.onCancel(dialog);
        if(cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }
}
