package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Title, message and a single OK button. The dismiss listener runs however the user closes it.
 */
public class MessageDialog extends DialogFragment {

    public static final String TAG = MessageDialog.class.getName();

    private static final String KEY_TITLE = "key_title";
    private static final String KEY_MESSAGE = "key_message";

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;

    public static MessageDialog newInstance(String title, String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Not kept across fragment recreation, like the listeners of the other dialogs.
     */
    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down for a configuration change comes back; that is no dismissal.
        if (dismissListener != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            dismissListener.onDismiss();
        }
    }
}
