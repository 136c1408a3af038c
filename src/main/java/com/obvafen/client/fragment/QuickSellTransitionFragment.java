/*
 * Runs the FAB transition from its base class, then opens QuickSellActivity for a result, and
 * contracts the FAB again when NewMainActivity reports that the quick sell screen closed. It
 * registers itself as that activity's close listener on attach and again before launching, and
 * clears it on detach.
 */
package com.obvafen.client.fragment;

import android.app.Activity;
import android.content.Intent;

import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.sell.QuickSellActivity;

public class QuickSellTransitionFragment extends FABTransitionFragment
        implements NewMainActivity.OnQuickSellScreenClosedListener {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If attached to NewMainActivity -> set the listener
        if (activity instanceof NewMainActivity) {
            ((NewMainActivity) activity).setOnQuickSellScreenClosedListener(this);
        }
    }

    /**
     * The listener is cleared before super.onDetach, while getActivity still returns the activity.
     */
    @Override
    public void onDetach() {
        // If the listener is still set -> remove it from the Activity
        if (getActivity() instanceof NewMainActivity) {
            ((NewMainActivity) getActivity()).setOnQuickSellScreenClosedListener(null);
        }
        super.onDetach();
    }

    @Override
    protected void startActivity() {
        // Set listener now
        if (getActivity() instanceof NewMainActivity) {
            ((NewMainActivity) getActivity()).setOnQuickSellScreenClosedListener(this);
        }

        // Started from the activity with request code 13302, so the result goes to the activity's
        // onActivityResult and not to this fragment.
        getActivity().
                startActivityForResult(new Intent(getActivity(), QuickSellActivity.class),
                        13302);
    }

    @Override
    public void onQuickSellScreenClosed() {
        // Reverse transition
        contractFAB();
    }
}
