/*
 * Lists strings, each with a checkbox, with at most one choice marked checked. The choice is
 * stored as the string itself, so every row equal to it shows as checked. setChecked redraws the
 * list. getView reuses rows and resets both the text and the checkbox on every call.
 */
package com.obvafen.client.adapter.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvafen.client.R;

import java.util.List;

public class SimpleCheckedTextAdapter extends ArrayAdapter<String> {

    private String checkedItem;

    public SimpleCheckedTextAdapter(Context context) {
        super(context, R.layout.item_simple_checked_text);
    }

    public SimpleCheckedTextAdapter(Context context, List<String> objects) {
        super(context,  R.layout.item_simple_checked_text, objects);
    }

    /**
     * An empty string counts as nothing checked here, yet isChecked(String) still matches an empty
     * option against it.
     */
    public boolean isChecked() {
        return !TextUtils.isEmpty(this.checkedItem);
    }

    public boolean isChecked(String option) {
        return (this.checkedItem != null && this.checkedItem.equals(option));
    }

    /**
     * Passing null clears the choice. notifyDataSetChanged makes visible rows redraw their
     * checkboxes.
     */
    public void setChecked(String item) {
        this.checkedItem = item;
        notifyDataSetChanged();
    }

    public String getChecked() {
        return this.checkedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row. Both widgets are set below on every call,
        // so a reused row never keeps stale text or a stale check.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_simple_checked_text, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.text)).setText(getItem(position));
        ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(isChecked(getItem(position)));

        return convertView;
    }
}
