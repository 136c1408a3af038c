/*
 * Shows an AlertDialog with one text field, prefilled from the arguments, and hands the edited
 * text to an optional listener when the save button is pressed. Both buttons hide the soft
 * keyboard first. Cancel does nothing else, so the listener only learns about saves. Title,
 * initial text and save label come from the arguments, which must be set before the dialog is
 * created.
 */
package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obvafen.client.R;
import com.zenvavo.common.util.Utils;

public class EditTextDialog extends DialogFragment {

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_TEXT = "key_text";
    public static final String KEY_CONFIRM_BUTTON_TEXT = "confirm_button_text";

    public interface EditTextDialogListener {
        void onTextSaved(String text);
    }

    private EditText editText;
    private EditTextDialogListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with theme 0 selects the normal style with the default dialog theme.
        setStyle(0, 0);
    }

    public void setListener(EditTextDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String confirm = getArguments().getString(KEY_CONFIRM_BUTTON_TEXT);

        // A missing save label falls back to a resource string; the cancel label is always the
        // fixed resource.
        if (confirm == null) confirm = getString(R.string.edit_text_dialog_save);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(createView())
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The keyboard is hidden before the text is read and passed on as is,
                        // which may be an empty string.
                        hideKeyboard();

                        if (listener != null) {
                            listener.onTextSaved(editText.getText().toString());
                        }
                    }
                }).setNegativeButton(R.string.edit_text_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard();
                    }
                }  ).create();
    }

    private void hideKeyboard() {
        // editText is set only once createView has run, so this check covers calls made before the
        // view exists.
        if (editText != null) {
            Utils.hideKeyboard(editText);
        }
    }

    private View createView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
        // Kept in a field so the positive button can read the current text at click time.
        editText = (EditText) v.findViewById(R.id.edit_text);
        editText.setText(getArguments().getString(KEY_TEXT));
        return v;
    }

}
