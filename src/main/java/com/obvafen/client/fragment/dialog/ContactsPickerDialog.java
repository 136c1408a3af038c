package com.obvafen.client.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.merchantContacts.MerchantContact;

import java.util.ArrayList;

/**
 * Lets the buyer choose how to message the seller. The choices come as the "ARG_CONTACTS"
 * parcelable list; a row shows the contact's selection title, and picking it runs the contact's
 * action on the host activity.
 */
public class ContactsPickerDialog extends DialogFragment {

    private static final String ARG_CONTACTS = "ARG_CONTACTS";

    private ArrayList<MerchantContact> contacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        contacts = getArguments() == null ? null : getArguments().<MerchantContact>getParcelableArrayList(ARG_CONTACTS);
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.dialog_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.item_details_direct_message);

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, contacts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MerchantContact contact = (MerchantContact) parent.getAdapter().getItem(position);
                Activity activity = getActivity();
                // Dismissed first: the chat contact opens the offer screen on the same activity.
                dismiss();
                contact.performAction(activity);
            }
        });
    }
}
