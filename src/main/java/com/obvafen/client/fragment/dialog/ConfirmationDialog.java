/*
 * Shows a confirm-or-cancel AlertDialog. Its request code, title, message and button labels are
 * read from the fragment arguments under the KEY_ constants, so setArguments must be called before
 * the dialog is created. A click on either button first reports the request code to the optional
 * ConfirmationDialogListener and then calls an overridable hook, which lets subclasses react
 * without a listener. The listener lives only in a field, so it is cleared in onDestroy and must
 * be set again on a recreated instance.
 */
package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvafen.client.R;

public class ConfirmationDialog extends DialogFragment {

    public static final String TAG = ConfirmationDialog.class.getName();

    public static final String KEY_REQUEST_CODE = "key_request_code";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_TEXT = "key_text";
    public static final String KEY_CONFIRM_BUTTON_TEXT = "confirm_button_text";
    public static final String KEY_CANCEL_BUTTON_TEXT = "cancel_button_text";
    public static final String KEY_SKIP_NEGATIVE = "kwy_skip_negative_buton";

    /**
     * Copied from the arguments in onCreateDialog and passed back unchanged on each click, letting
     * a caller tell several dialogs apart; protected so subclasses can report it too.
     */
    protected int requestCode;

    public interface ConfirmationDialogListener {

        void onConfirm(int requestCode);

        void onCancel(int requestCode);
    }

    private ConfirmationDialogListener listener;

    public ConfirmationDialog() {
    }

    public void setListener(ConfirmationDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requestCode = getArguments().getInt(KEY_REQUEST_CODE);
        String title = getArguments().getString(KEY_TITLE);
        String confirmText = getArguments().getString(KEY_CONFIRM_BUTTON_TEXT);
        String rejectText = getArguments().getString(KEY_CANCEL_BUTTON_TEXT, null);

        // A missing confirm label falls back to a resource string. An absent or empty cancel label
        // gets getNegativeButtonText() unless KEY_SKIP_NEGATIVE is true; then an absent label
        // stays null and no cancel button is added below.
        if (confirmText == null) confirmText = getString(R.string.confirm_dialog_retry);
        if(TextUtils.isEmpty(rejectText) && !getArguments().getBoolean(KEY_SKIP_NEGATIVE, false)) {
            rejectText = getNegativeButtonText();
        }

        // The builder's context is wrapped with the Holo light dialog theme, so the dialog takes
        // its styling from that theme instead of the activity's theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title)
                .setView(createView())
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onConfirm(requestCode);
                        }

                        onPositiveButtonClick();
                    }
                });

        if(rejectText != null) {
            builder.setNegativeButton(rejectText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                        listener.onCancel(requestCode);
                    }

                    onNegativeButtonClick();
                }
            });
        }

        return builder.create();
    }

    protected void onPositiveButtonClick() {

    }

    protected void onNegativeButtonClick() {

    }

    /**
     * Default cancel label used when the arguments give none; subclasses override it to change
     * that label.
     */
    protected String getNegativeButtonText() {
        return getString(R.string.confirm_dialog_cancel);
    }

    private View createView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmation, null);
        ((TextView) v.findViewById(R.id.text)).setText(getArguments().getString(KEY_TEXT));
        return v;
    }

    public int show(FragmentTransaction transaction, String tag) {
        return show(transaction, tag, false);
    }

    /**
     * Adds the fragment under the tag and commits, returning whatever commit returns.
     * allowStateLoss permits showing after the host has saved its state, at the cost of that
     * change not being restored.
     */
    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return (allowStateLoss) ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }
}
