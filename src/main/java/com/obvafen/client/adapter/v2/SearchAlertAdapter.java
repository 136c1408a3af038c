/*
 * Lists search alerts with a checkbox and a remove button, taking its rows from a map of alert to
 * an initial checked flag. The constructor turns the true entries into a list of alert ids. From
 * then on the checkboxes read and write that id list, and the map's Boolean values are not read
 * again. Row count and row lookup come from the map's keys, so deleteItem only has to remove the
 * map entry. Check changes and remove taps go to an optional listener.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.SearchAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchAlertAdapter extends ArrayAdapter<SearchAlert> {

    /**
     * Backing data; rows follow this map's key iteration order.
     */
    private Map<SearchAlert, Boolean> objects;
    private SearchAlertAdapterListener listener;
    /**
     * Ids of checked alerts; a row shows as checked when its id is in this list.
     */
    private List<String> selectedItemList;

    public interface SearchAlertAdapterListener {
        void onItemDelete(SearchAlert searchAlert);

        void onItemCheckChanged(SearchAlert searchAlert, boolean checked);
    }

    private static class ViewHolder {
        TextView text;
        CheckBox checkbox;
        View removeButton;
    }

    public SearchAlertAdapter(Context context, int resource, Map<SearchAlert, Boolean> objects) {
        // The superclass gets a snapshot copy of the keys, but getCount and getItem are overridden
        // to read the map instead.
        super(context, resource, new ArrayList<>(objects.keySet()));
        this.objects = objects;
        this.selectedItemList = new ArrayList<>();
        for (Map.Entry<SearchAlert, Boolean> entry : objects.entrySet()) {
            if (entry.getValue())
                this.selectedItemList.add(entry.getKey().getSearchAlertID());
        }
    }

    public void setListener(SearchAlertAdapterListener listener) {
        this.listener = listener;
    }

    public void deleteItem(SearchAlert searchAlert) {
        // Alerts not in the map are ignored, and no redraw is triggered.
        if (this.objects.containsKey(searchAlert)) {
            this.objects.remove(searchAlert);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public SearchAlert getItem(int position) {
        // Copies the key set on every call and indexes it, so position follows the map's iteration
        // order; a position outside 0 to size minus one throws IndexOutOfBoundsException.
        return new ArrayList<>(objects.keySet()).get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchAlert item = getItem(position);
        final String alertId = item.getSearchAlertID();
        final Search search = item.getSearch();
        // An alert without a search shows empty text.
        final String searchText = (search == null) ? "" : search.getString();

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_alert, null);
            convertView.setTag(R.id.view_metas, obtainHolder(convertView));
        }

        final ViewHolder holder = obtainHolder(convertView);

        holder.text.setText(searchText);

        // Detaching the old listener first stops setChecked from firing the previous row's
        // listener on a recycled view, which would add or remove the wrong id and report a false
        // change.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(selectedItemList.contains(alertId));
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedItemList.add(alertId);
                } else {
                    // remove(Object) drops the first matching id string.
                    selectedItemList.remove(alertId);
                }

                notifyDataSetChanged();

                if (listener != null)
                    listener.onItemCheckChanged(item, isChecked);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemDelete(item);
            }
        });

        return convertView;
    }

    private ViewHolder obtainHolder(View v) {
        final ViewHolder holder;
        if (v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof ViewHolder)
            holder = (ViewHolder) v.getTag(R.id.view_metas);
        else {
            holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.text);
            holder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            // The remove button is the view with id image.
            holder.removeButton = v.findViewById(R.id.image);
        }
        return holder;
    }
}
