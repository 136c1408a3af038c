package com.zenvavo.common.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter for lists that are loaded page by page, where a later page may repeat entries of an
 * earlier one.
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    public FilterableArrayAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<T>());
    }

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * Appends the entries that are not already in the adapter (by equals), keeping their order.
     */
    public void addAllUnique(List<T> items) {
        if (items == null) {
            return;
        }
        List<T> newItems = new ArrayList<>();
        for (T item : items) {
            if (getPosition(item) < 0 && !newItems.contains(item)) {
                newItems.add(item);
            }
        }
        addAll(newItems);
    }
}
