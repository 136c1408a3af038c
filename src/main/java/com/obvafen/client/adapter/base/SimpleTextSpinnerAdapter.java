package com.obvafen.client.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvafen.client.R;

import java.util.List;

/**
 * Spinner of plain strings: the closed spinner shows the selected string in
 * item_simple_text_spinner, the drop-down lists every string in a standard drop-down row.
 */
public class SimpleTextSpinnerAdapter extends ArrayAdapter<String> {

    public SimpleTextSpinnerAdapter(Context context, List<String> objects) {
        super(context, R.layout.item_simple_text_spinner, R.id.text, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
