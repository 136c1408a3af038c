package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obvafen.client.remoting.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests hashtags for the hashtag field. Each non-blank partial tag is looked up on the server;
 * items are bare tags, without the '#', which rows show in front of them.
 */
public class HashTagAdapter extends ArrayAdapter<String> {

    private WebService webService;

    public HashTagAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        webService = WebService.getInstance(getContext().getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText("#" + getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the blocking lookup stays off the UI
                // thread. Blank input and failed lookups give null, which keeps the current
                // suggestions.
                String partial = constraint == null ? "" : constraint.toString().trim();
                if (partial.startsWith("#")) {
                    partial = partial.substring(1);
                }
                if (TextUtils.isEmpty(partial)) {
                    return null;
                }
                List<String> matches = webService.getAutocompleteHashtagAsync(partial);
                if (matches == null) {
                    return null;
                }
                List<String> tags = new ArrayList<>();
                for (String match : matches) {
                    String tag = match.startsWith("#") ? match.substring(1) : match;
                    if (!TextUtils.isEmpty(tag) && !tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = tags;
                results.count = tags.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results == null || results.values == null) {
                    return;
                }
                setNotifyOnChange(false);
                clear();
                addAll((List<String>) results.values);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
