package com.obvafen.client.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvafen.client.R;

/**
 * One-time explanation of how the meet-up spot is set on the map: search an address, tap the map
 * or drag the pin, then save.
 */
public class SetMeetupPlaceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.map_meet_up_spot)
                .setMessage(R.string.screens_set_meetup_place_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
