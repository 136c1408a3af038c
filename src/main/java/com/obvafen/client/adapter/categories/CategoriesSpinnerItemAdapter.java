/*
 * Feeds marketplace and category entries to a toolbar spinner. The closed view and the drop-down
 * rows both go through bindTitle and differ only in the layout they inflate. The root view of each
 * of those layouts must be a TextView, because bindTitle casts it directly.
 */
package com.obvafen.client.adapter.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.categories.CategoriesSpinnerItem;

import java.util.List;

/**
 * Marketplaces and categories for the toolbar spinner. Rows show the item's title, or its title
 * id when there is no title.
 */
public class CategoriesSpinnerItemAdapter extends ArrayAdapter<CategoriesSpinnerItem> {

    public CategoriesSpinnerItemAdapter(Context context, List<CategoriesSpinnerItem> objects) {
        // Both view overrides inflate their own rows, so ArrayAdapter's own row creation is never
        // used.
        super(context, R.layout.item_categories_spinner, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindTitle(position, convertView, parent, R.layout.item_categories_spinner);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindTitle(position, convertView, parent, R.layout.support_simple_spinner_dropdown_item);
    }

    private View bindTitle(int position, View convertView, ViewGroup parent, int layout) {
        // A view is inflated only when the spinner offers none to recycle; the closed view and the
        // drop-down rows are recycled separately, so a reused view already has the matching
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        CategoriesSpinnerItem item = getItem(position);
        ((TextView) convertView).setText(item.getTitle() == null ? item.getTitleId() : item.getTitle());
        return convertView;
    }
}
