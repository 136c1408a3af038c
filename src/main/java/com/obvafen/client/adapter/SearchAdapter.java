/*
 * Shows a list of search strings, one row each, with the item icon shown and the person icon
 * hidden. getView builds a new row on every call without reusing convertView. It also tags the row
 * with its string under search_tag, so a click handler can read the text from the view.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;

import java.util.List;

public class SearchAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<String> mSearches;

    public SearchAdapter(Context context, List<String> latesSearches) {
        this.mContext = context;
        this.mSearches = latesSearches;
    }

    @Override
    public int getCount() {
        return mSearches.size();
    }

    @Override
    public String getItem(int position) {
        return mSearches.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String serach = mSearches.get(position);
        // The holder is filled but never attached to the view, so it lasts only for this call.
        final ViewHolder holder = new ViewHolder();

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mLayoutInflater.inflate(R.layout.list_item_search, parent, false);

        holder.txtSearch = (TextView) v.findViewById(R.id.txt_search);
        holder.itemIcon = (ImageView) v.findViewById(R.id.item_icon);
        holder.personIcon = (ImageView) v.findViewById(R.id.person_icon);
        holder.container = v;
        holder.personIcon.setVisibility(View.GONE);
        holder.itemIcon.setVisibility(View.VISIBLE);
        holder.txtSearch.setText(serach);

        v.setTag(R.id.search_tag, serach);

        return v;
    }

    public static class ViewHolder {
        public TextView txtSearch;
        ImageView itemIcon;
        ImageView personIcon;
        View container;
    }
}
