/*
 * Asks the user for a file name and a ringtone category before saving. The name field is
 * pre-filled with the initial text, an underscore and the label of the chosen category, and
 * picking another category rebuilds it from scratch. While the dialog is shown, each text change
 * re-checks whether the positive button may be enabled, and the soft keyboard opens shortly after
 * creation. Either button hides the keyboard and hands the button code, the current name and the
 * category index to the OnSaveListener.
 */
package com.module.ringtonemaker.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.module.ringtonemaker.R;

import java.util.ArrayList;
import java.util.List;

public class DialogSave extends DialogFragment implements
        DialogInterface.OnClickListener, TextWatcher
{
    /**
     * Both views are assigned in onCreateDialog and reused by the listeners attached there and by
     * onClick.
     */
    private EditText nameEditText;
    private Spinner ringtoneTypeSpinner;
    private OnSaveListener listener;

    /**
     * which is the dialog's button code. ringtoneType is the spinner position, following the order
     * the items are added: 0 music, 1 alarm, 2 notification, 3 ringtone.
     */
    public interface OnSaveListener {
        void onSave(DialogInterface dialog, int which, String newName, int ringtoneType);
    }

    public void setSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    /**
     * hintResId or inputType of 0 keeps the EditText's layout defaults, and a button ID of 0 omits
     * that button.
     */
    public static DialogSave newInstance(
            int titleResId, String initText, int hintResId, int inputType, int positiveButtonResId, int negativeButtonResId, boolean selection) {

        final DialogSave frag = new DialogSave();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        args.putString("BUNDLE_INPUT_INIT_TEXT", initText);
        args.putInt("BUNDLE_INPUT_HINT_TEXT", hintResId);
        args.putInt("BUNDLE_INPUT_TYPE", inputType);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveButtonResId);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeButtonResId);
        args.putBoolean("BUNDLE_SELECTION", selection);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        Bundle args = getArguments();

        final int titleResId = args.getInt("BUNDLE_TITLE_RES_ID");
        // newInstance never stores a message, so for a dialog built through it this reads 0 and no
        // message is set.
        int messageResId  = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int positiveButtonResId = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeButtonResId = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        final String initText = args.getString("BUNDLE_INPUT_INIT_TEXT");
        int nameHint = args.getInt("BUNDLE_INPUT_HINT_TEXT", 0);
        int nameInputType = args.getInt("BUNDLE_INPUT_TYPE", 0);

        // Inflate the contents of the dialog
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dlg_save, null, /*attachToRoot*/false);

        ringtoneTypeSpinner = view.findViewById(R.id.filesave_sp_ringtype);
        nameEditText = view.findViewById(R.id.filesave_edt_name);

        // set items for spinner
        final List<String> types = new ArrayList<>();
        // The order of these entries fixes the index passed to onSave, so reordering them changes
        // the meaning of ringtoneType.
        types.add(getString(R.string.type_music));
        types.add(getString(R.string.type_alarm));
        types.add(getString(R.string.type_notification));
        types.add(getString(R.string.type_ringtone));


        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_spinner_item, types);
        spinnerArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        ringtoneTypeSpinner.setAdapter(spinnerArrayAdapter);

        // Position 3 makes the ringtone entry the default. With initText song, the field starts as
        // song_ followed by that entry's label, with the cursor at the end. A null initText is
        // appended as the text null.
        ringtoneTypeSpinner.setSelection(3);
        final String suffix = types.get(ringtoneTypeSpinner.getSelectedItemPosition());
        StringBuilder nameString = new StringBuilder().append(initText).append("_").append(suffix);
        nameEditText.setText(nameString.toString());
        nameEditText.setSelection(nameString.toString().length());

        ringtoneTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // On each selection the closed spinner's displayed item is recoloured and the name is
            // rebuilt from initText plus the new label. This replaces the whole field, so any
            // edits the user typed are lost.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(
                        ResourcesCompat.getColor(getResources(), R.color.text_primary,null));
                int pos = ringtoneTypeSpinner.getSelectedItemPosition();
                String suffix = types.get(pos);
                nameEditText.setText(initText + "_" + suffix);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (nameHint != 0) nameEditText.setHint(nameHint);
        if (nameInputType != 0) nameEditText.setInputType(nameInputType);

        // The flag is OR-ed into the existing options so the keyboard does not switch to its
        // full-screen extract editor.
        nameEditText.setImeOptions(nameEditText.getImeOptions() |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameEditText.requestFocus();
        // Runs 300 ms later and selects the whole name, replacing the cursor-at-end placement made
        // above, so that typing overwrites it; then it shows the keyboard. The isAdded check skips
        // this if the fragment has been removed in the meantime, when getActivity() could be null.
        nameEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                nameEditText.setSelection(0, nameEditText.getText().length());
                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEditText, 0);
            }
        }, 300);

        // The watcher is added after the pre-fill, so setting the initial text does not call
        // onTextChanged. onDismiss removes it again.
        nameEditText.addTextChangedListener(this);
        builder.setView(view);

        if (titleResId != 0) builder.setTitle(titleResId);
        if (messageResId != 0) builder.setMessage(messageResId);

        if (positiveButtonResId != 0) builder.setPositiveButton(positiveButtonResId, this);
        if (negativeButtonResId != 0) builder.setNegativeButton(negativeButtonResId, this);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is needed because the pre-filled text was set before the watcher was attached, so
        // no change event has yet enabled or disabled the button.
        updateSaveButton();
    }

    /**
     * The dialog or the button may be absent, for example during creation or when
     * positiveButtonResId was 0.
     */
    private void updateSaveButton() {
        final AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                // Example: an empty field has length 0 and disables saving, while one character
                // enables it.
                button.setEnabled(nameEditText.getText().length() > 0);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        InputMethodManager imm =
                (InputMethodManager)nameEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for either button, before the listener runs.
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

        if (listener != null) {
            // When button is clicked, call up to owning object
            String name = null;
            // These defaults, a null name and type 0, are what the listener receives if a view was
            // never assigned.
            int fileType = 0;

            if (nameEditText != null)
                name = nameEditText.getText().toString();

            if (ringtoneTypeSpinner != null)
                fileType = ringtoneTypeSpinner.getSelectedItemPosition();

            // Both buttons arrive here, so the listener must check i to tell the positive button
            // from the negative one.
            listener.onSave(dialogInterface, i, name, fileType);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        updateSaveButton();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Detaching the watcher stops later text changes from calling updateSaveButton after the
        // dialog is dismissed.
        nameEditText.removeTextChangedListener(this);
    }
}
