/*
 * Shows a dialog whose title, message and single button text all come from string resources, and
 * forwards a button press to an optional listener set through the setter. With no negative button,
 * the dialog closes either through that button or by being cancelled, and cancelling notifies no
 * listener.
 */
package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvafen.client.R;

public class FacebookPassportDialog extends DialogFragment {

    /**
     * Held only in a field, so a recreated instance has no listener until the setter is called
     * again. While it is null, the button just closes the dialog.
     */
    private OnLoginWithFacebookClickedListener onLoginWithFacebookClickedListener;

    public interface OnLoginWithFacebookClickedListener {
        void onLoginWithFacebookClicked();
    }

    public FacebookPassportDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.login_reset_facebook_passport_dialog_title)
                .setMessage(R.string.login_reset_facebook_passport_dialog_message)
                .setPositiveButton(R.string.login_reset_facebook_passport_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(onLoginWithFacebookClickedListener != null) {
                            onLoginWithFacebookClickedListener.onLoginWithFacebookClicked();
                        }
                    }
                });


        return builder.create();
    }

    public void setOnLoginWithFacebookClickedListener(OnLoginWithFacebookClickedListener onLoginWithFacebookClickedListener) {
        this.onLoginWithFacebookClickedListener = onLoginWithFacebookClickedListener;
    }
}
