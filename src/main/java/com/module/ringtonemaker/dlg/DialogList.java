/*
 * Dialog fragment that shows a list of strings, with a title from a resource id or a string, built
 * from a Bundle filled by newInstance. Items go through ItemAdapter, which draws either radio rows
 * checked at the selected index or plain rows with an icon chosen by the list type and row
 * position. A tap on an item goes to the listener set with setClickListener, or dismisses the
 * dialog when none is set. createAdapter is protected so a subclass can supply its own adapter.
 */
package com.module.ringtonemaker.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.module.ringtonemaker.R;

public class DialogList extends DialogFragment
        implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener clickListener;

    /**
     * type is passed on to ItemAdapter as its mode, which picks the row icons in getView.
     */
    public static DialogList newInstance(int type, int titleRes, String[] items) {
        DialogList dlg = new DialogList();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_TYPE", type);
        args.putInt("BUNDLE_TITLE_RES_ID", titleRes);
        args.putStringArray("BUNDLE_ARRAY", items);
        dlg.setArguments(args);

        return dlg;
    }

    public static DialogList newInstance(int type, String titleText, String[] items) {
        DialogList dlg = new DialogList();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_TYPE", type);
        args.putString("BUNDLE_TITLE_TEXT", titleText);
        args.putStringArray("BUNDLE_ARRAY", items);
        dlg.setArguments(args);

        return dlg;
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        Bundle args = getArguments();
        if (args != null) {
            int type = args.getInt("BUNDLE_TYPE", 0);
            int titleRes = args.getInt("BUNDLE_TITLE_RES_ID", 0);
            String titleText = args.getString("BUNDLE_TITLE_TEXT");
            String[] array = args.getStringArray("BUNDLE_ARRAY");
            // Without this key in the arguments the value is 0, so the first item counts as
            // selected.
            int selectedIndex = args.getInt("BUNDLE_SELECTED_INDEX");
            boolean singleChoice = args.getBoolean("BUNDLE_SINGLE_CHOICE", false);

            if (titleRes != 0) {
                builder.setTitle(titleRes);
            }
            // Checked after titleRes, so a non-empty title string wins when both a string and a
            // resource are present.
            if (titleText != null && !titleText.isEmpty()) {
                builder.setTitle(titleText);
            }
            if (array != null && array.length > 0) {
                if(singleChoice) {
                    ItemAdapter adapter = createAdapter(getContext(), type, array, true);
                    adapter.setSelectedIndex(selectedIndex);
                    // The adapter keeps its own copy of the index because getView sets each
                    // RadioButton's check state from it.
                    builder.setSingleChoiceItems(adapter, selectedIndex, this);
                } else {
                    ItemAdapter adapter = createAdapter(getContext(), type, array, false);
                    // Plain rows still go through setSingleChoiceItems, so taps reach onClick with
                    // the item position as which.
                    builder.setSingleChoiceItems(adapter, selectedIndex, this);
                }
            }
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    protected ItemAdapter createAdapter(Context context, int type, String[] array, boolean singleChoice) {
        return new ItemAdapter(context, type, array, singleChoice);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's position; when a listener is set, closing the dialog is left
        // to that listener.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * An inner class rather than a static one, so each adapter is tied to its DialogList.
     */
    protected class ItemAdapter extends ArrayAdapter<String> {
        private int selectedIndex;
        private int mode;

        public ItemAdapter(Context context, int mode, String[] array, boolean isSingleChoice) {
            // The layout depends on the choice mode; both layouts must contain a view with id
            // android.R.id.text1, which ArrayAdapter fills with the item string.
            super(context, isSingleChoice ? R.layout.dlg_item_single_choice : R.layout.dlg_item, android.R.id.text1, array);
            this.mode = mode;
        }

        void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            View child = view.findViewById(android.R.id.text1);
            // RadioButton is tested before TextView because RadioButton is itself a TextView; in
            // the reverse order, radio rows would get icons.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(position == selectedIndex);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // The edit icon is the default for any position or mode not matched below.
                int iconRes = R.drawable.ic_menu_edit;
                // Example: in mode 1110, position 0 keeps the edit icon, 1 gets delete, 2 ringtone
                // and 3 contact; in mode 1100, 0 gets ringtone, 1 contact, and later rows keep
                // edit.
                if(mode == 1110) {
                    if(position == 1) {
                        iconRes = R.drawable.ic_menu_delete;
                    } else if(position == 2) {
                        iconRes = R.drawable.ic_menu_ringtone;
                    } else if(position == 3) {
                        iconRes = R.drawable.ic_menu_setcontact;
                    }
                } else if(mode == 1100) {
                    if(position == 0) {
                        iconRes = R.drawable.ic_menu_ringtone;
                    } else if(position == 1) {
                        iconRes = R.drawable.ic_menu_setcontact;
                    }
                }
                // The icon goes on the start side; setting it on every call also replaces any icon
                // left on a recycled convertView.
                textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
            return view;
        }
    }
}
