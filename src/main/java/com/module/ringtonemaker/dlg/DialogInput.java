/*
 * Dialog fragment that asks for a line of text. Its title, message, buttons, hint, input type and
 * starting text come from a Bundle under the BUNDLE_* keys. After a short delay the text is
 * selected and the soft keyboard is shown. Each text change and each resume enables the positive
 * button only while the field is non-empty. Either button hides the keyboard and passes the text,
 * with the button code, to the registered InputCallback.
 */
package com.module.ringtonemaker.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.module.ringtonemaker.R;

public class DialogInput extends DialogFragment
        implements DialogInterface.OnClickListener, TextWatcher {

    private InputCallback callback;
    private EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        Bundle args = getArguments();
        // A resource key that is absent or 0 leaves that part of the dialog out below.
        int titleRes = args.getInt("BUNDLE_TITLE_RES_ID");
        int messageRes = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int positiveButtonRes = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeButtonRes = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        String initText = args.getString("BUNDLE_INPUT_INIT_TEXT");
        int hintRes = args.getInt("BUNDLE_INPUT_HINT_TEXT", 0);
        int inputType = args.getInt("BUNDLE_INPUT_TYPE", 0);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dlg_input, null, false);
        editText = layout.findViewById(R.id.edittext);
        editText.setText(initText);
        // The caret starts at the end of the initial text; the delayed task later widens this to
        // select all of it.
        editText.setSelection(initText.length());
        if (hintRes != 0) {
            editText.setHint(hintRes);
        }
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its own full-screen editor in
        // landscape, so the dialog stays visible.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.requestFocus();
        // Delayed 300 ms so the selection and keyboard request happen after the dialog has had
        // time to show its window.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The fragment may have been removed during those 300 ms, and getActivity would
                // then be null.
                if(!isAdded()) return;

                editText.setSelection(0, editText.getText().length());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText,0);
            }
        }, 300);
        // Registered after setText, so setting the initial text does not trigger this watcher.
        editText.addTextChangedListener(this);

        builder.setView(layout);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        if (positiveButtonRes != 0) {
            builder.setPositiveButton(positiveButtonRes, this);
        }
        if (negativeButtonRes != 0) {
            builder.setNegativeButton(negativeButtonRes, this);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AlertDialog creates its buttons when shown, so getButton only returns them from here
        // on; for example, an empty starting text leaves OK disabled.
        updateOkButton();
    }

    private void updateOkButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                // Any non-empty text enables OK, even a single space.
                okButton.setEnabled(editText.getText().length() > 0);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the callback so it does not stay up once the dialog
        // closes.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        if (callback != null) {
            String input = null;
            if (editText != null) {
                input = editText.getText().toString();
            }
            // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so one callback can
            // tell confirm from cancel.
            callback.onInput(dialog, which, input);
        }
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        updateOkButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removing the watcher stops the EditText from calling back into this fragment after
        // dismissal.
        editText.removeTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The callback is a plain field and is not saved with the fragment, so after recreation the
     * caller must set it again.
     */
    public void setInputCallback(InputCallback callback) {
        this.callback = callback;
    }

    public interface InputCallback {
        void onInput(DialogInterface dialog, int which, String input);
    }
}
