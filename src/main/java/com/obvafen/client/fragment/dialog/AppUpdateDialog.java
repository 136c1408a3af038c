package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.obvafen.client.R;

/**
 * Tells the user that this version is no longer supported. The update button opens the app's
 * store page. However the dialog closes, a host implementing DialogInterface.OnDismissListener is
 * told, so the start screen can finish instead of going on.
 */
public class AppUpdateDialog extends DialogFragment {

    public static final String TAG = AppUpdateDialog.class.getName();

    private static final String KEY_TITLE = "key_title";
    private static final String KEY_MESSAGE = "key_message";

    /**
     * Null or empty texts from the server fall back to the app's own texts.
     */
    public static AppUpdateDialog newInstance(String title, String message) {
        AppUpdateDialog dialog = new AppUpdateDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.screens_app_update_title) : title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.screens_app_update_message) : message)
                .setPositiveButton(R.string.screens_app_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .create();
    }

    /**
     * The store app is tried first; without one the store's web page opens.
     */
    private void openStorePage() {
        final String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_uri_prefix) + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_web_url_prefix) + appPackageName)));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down for a configuration change comes back; that is no dismissal.
        if (getActivity() instanceof DialogInterface.OnDismissListener && !getActivity().isChangingConfigurations()) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
