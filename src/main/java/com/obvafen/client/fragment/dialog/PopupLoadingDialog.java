package com.obvafen.client.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvafen.client.R;

/**
 * Modal progress popup shown while a request runs. The text comes from the "bundle_key_title"
 * argument, with a generic loading text when it is absent. Only the host dismisses it.
 */
public class PopupLoadingDialog extends DialogFragment {

    private static final String BUNDLE_KEY_TITLE = "bundle_key_title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_popup_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getArguments() == null ? null : getArguments().getString(BUNDLE_KEY_TITLE);
        ((TextView) view.findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? getString(R.string.loadingview_loading) : title);
    }

    /**
     * Same as ConfirmationDialog.show: allowStateLoss lets the popup be added after the host has
     * saved its state.
     */
    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return (allowStateLoss) ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
