/*
 * Turns ConfirmationDialog into a yes/no question whose answer reaches a single callback as a
 * boolean: true from the confirm button, false from the cancel button.
 */
package com.obvafen.client.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.obvafen.client.R;

public class ConfirmationDialogAdvanced extends ConfirmationDialog {

    public interface ConfirmationDialogAdvancedListener {
        void onConfirm(int requestCode, boolean confirmed);
    }

    /**
     * Separate from the parent's listener. Both may be set, and the parent's listener is notified
     * first on each click.
     */
    private ConfirmationDialogAdvancedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getArguments() != null) {
            // Replaces any confirm label the caller supplied, so the positive button shows the yes
            // string.
            getArguments().putString(KEY_CONFIRM_BUTTON_TEXT, getString(R.string.yes));
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onPositiveButtonClick() {
        if(listener != null) {
            listener.onConfirm(requestCode, true);
        }
    }



    @Override
    protected void onNegativeButtonClick() {
        if(listener != null) {
            listener.onConfirm(requestCode, false);
        }
    }

    public void setListener(ConfirmationDialogAdvancedListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getNegativeButtonText() {
        return getString(R.string.no);
    }
}
