/*
 * Shows a share text for a social network and returns the edited text to a listener. The network
 * key and the initial text come from the arguments under the two public keys, which callers use to
 * build the bundle. The network key chooses the title. The share button passes the network and the
 * current text to the listener, and both buttons close the dialog.
 */
package com.obvafen.client.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvafen.client.R;

/**
 * Popup dialog used to share a text, e.g. on Facebook or Twitter.
 */
public class ShareGenericPopupDialog extends DialogFragment implements View.OnClickListener {

    private TextView shareTextView;
    private String socialNetwork;
    private ShareGenericPopupDialogListener listener;

    public final static String TAG = ShareGenericPopupDialog.class.getName();

    public final static String BUNDLE_KEY_SOCIAL_NETWORK = "bundle_key_social_network";
    public final static String BUNDLE_KEY_SHARE_TEXT = "bundle_key_share_text";
    private String shareText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Without arguments, both network and text stay null, which gives the generic title and
        // the layout's own text.
        if (getArguments() != null) {
            socialNetwork = getArguments().getString(BUNDLE_KEY_SOCIAL_NETWORK);
            shareText = getArguments().getString(BUNDLE_KEY_SHARE_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.dialog_popup_generic_share, null);
    }

    public void setListener(ShareGenericPopupDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shareTextView = (TextView) view.findViewById(R.id.share_text);
        ((TextView) view.findViewById(R.id.title)).setText(getTitle(socialNetwork));
        view.findViewById(R.id.share_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        // The layout's default text is replaced only when a share text was supplied.
        if (shareText != null)
            shareTextView.setText(shareText);
    }

    /**
     * "FB" and "TW" get their own titles; null, empty or any other value gives the generic title,
     * e.g. "email" gives the generic one.
     */
    private String getTitle(String network) {
        String title = getString(R.string.generic_share_dialog_title);
        if (!TextUtils.isEmpty(network)) {
            if (network.equals("FB")) {
                title = getString(R.string.generic_share_dialog_title_fb);
            } else if (network.equals("TW")) {
                title = getString(R.string.generic_share_dialog_title_tw);
            }
        }
        return title;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the cancel button, in practice the share button, triggers a share.
        if (v.getId() == R.id.cancel_button) {
            dismiss();
        } else {
            doShare();
        }
    }

    private void doShare() {
        // There is no empty-text check here, so an empty message is passed on as is; the dialog
        // closes whether or not a listener is set.
        if (listener != null)
            listener.onShare(socialNetwork, shareTextView.getText().toString());
        dismiss();
    }

    public interface ShareGenericPopupDialogListener {
        void onShare(String socialNetwork, String message);
    }
}
