/*
 * Shows a progress dialog whose look is chosen by an integer style: 1001 gives a horizontal
 * line-with-text bar, 1000 a spinning smile, and any other value no custom view. newInstance packs
 * the style and resource IDs into the arguments Bundle, and onCreateDialog reads them back to
 * build an AlertDialog. After that, setProgress drives the bar, and button clicks and cancellation
 * are passed on to listeners set through the two setters.
 */
package com.module.ringtonemaker.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.ldoublem.loadingviewlib.LVLineWithText;
import com.ldoublem.loadingviewlib.view.LVCircularSmile;
import com.module.ringtonemaker.R;

public class DialogProgress extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Both listeners are plain fields, not arguments, so a fragment the system recreates starts
     * with them null until the caller sets them again. Each use is null-checked.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener clickListener;

    /**
     * Which of these is non-null depends on the style. setProgress and onCancel null-check them,
     * so calls made before onCreateDialog, or made for the other style, do nothing.
     */
    private LVLineWithText horizontalProgress;
    private LVCircularSmile spinnerProgress;

    /**
     * A resource ID of 0 for the title, message or either button leaves that part out of the
     * dialog.
     */
    public static DialogProgress newInstance(
            int progressStyle, int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId) {
        DialogProgress frag = new DialogProgress();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_STYLE", progressStyle);
        args.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        args.putInt("BUNDLE_MESSAGE_RES_ID", messageResId);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveButtonResId);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeButtonResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        Bundle args = getArguments();

        // getInt returns 0 for an absent key even without an explicit default, so a missing style
        // also ends up with no custom view.
        int progressStyle = args.getInt("BUNDLE_STYLE");
        int titleResId = args.getInt("BUNDLE_TITLE_RES_ID");
        int messageResId  = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int positiveButtonResId = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeButtonResId = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);

        View view = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // 1001: horizontal progress bar
        if (progressStyle == 1001) {
            view = inflater.inflate(R.layout.dlg_progress_horizontal, null, /*attachToRoot*/false);

            horizontalProgress = view.findViewById(R.id.LVLineWithText);
            horizontalProgress.setViewColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary,null));
            horizontalProgress.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        }
        // 1000: spinner
        else if (progressStyle == 1000) {
            view = inflater.inflate(R.layout.dlg_progress_spinner, null, /*attachToRoot*/false);
            spinnerProgress = view.findViewById(R.id.LVCircularSmile);
            spinnerProgress.setViewColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
            spinnerProgress.startAnim(1000);
        }

        // For a style other than 1000 or 1001, view stays null and the dialog shows only its
        // title, message and buttons.
        if (view != null) builder.setView(view);

        if (titleResId != 0) builder.setTitle(titleResId);
        if (messageResId != 0) builder.setMessage(messageResId);

        // Both buttons use this fragment as their listener, so onClick receives BUTTON_POSITIVE or
        // BUTTON_NEGATIVE as i and forwards it unchanged.
        if (positiveButtonResId != 0) builder.setPositiveButton(positiveButtonResId, this);
        if (negativeButtonResId != 0) builder.setNegativeButton(negativeButtonResId, this);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (clickListener != null) {
            clickListener.onClick(dialogInterface, i);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This ends the spinner animation when the user cancels; the horizontal bar needs no such
        // step.
        if (spinnerProgress != null) spinnerProgress.stopAnim();
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    // set progress value
    public void setProgress(int progress) {
        if (horizontalProgress != null) {
            horizontalProgress.setValue(progress);
        }
    }

    // set listener
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        clickListener = listener;
    }
}
