/*
 * Adds one full-width header row at position 0 of the card grid by inserting a placeholder item
 * whose ID is "0" into the shared list, so the base class's item count and stable IDs still work.
 * While a header view is set, getItemViewType marks position 0 as the header type. For that type,
 * onCreateViewHolder wraps the header view with full-span layout params, and onBindViewHolder
 * skips binding it. clearAdapter puts the placeholder back after the base class empties the list.
 */
package com.obvafen.client.adapter.recycler;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.obvafen.client.model.ItemMeta;

import java.util.List;

public class HeaderRecyclerDiscoverAdapter extends RecyclerDiscoverAdapter {

    /**
     * View type values returned by getItemViewType; onCreateViewHolder treats 0 as the header only
     * while headerView is set.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ITEM = 1;

    private View headerView;

    public HeaderRecyclerDiscoverAdapter(Context context, List<ItemMeta> itemList) {
        super(context, itemList);
    }

    public void addHeaderView(View header) {
        if (header == null) {
            throw new IllegalArgumentException("Cannot add null header!");
        } else {
            headerView = header;
            // The Header always returns 0 as getItemId.. simple "Trick"
            ItemMeta dummyItem = new ItemMeta();
            dummyItem.setItemID("0");
            // Inserting at index 0 shifts every card down by one, so the positions the base class
            // uses for binding and click callbacks index the list with the placeholder counted.
            itemList.add(0, dummyItem);
        }
    }

    public void removeHeaderView() {
        if (headerView != null) {
            // Takes out the placeholder that addHeaderView put at index 0.
            itemList.remove(0);
        }
        headerView = null;
    }

    /**
     * Clearing keeps the header: its placeholder item is put back at index 0.
     */
    @Override
    public void clearAdapter() {
        super.clearAdapter();
        if (headerView != null) {
            addHeaderView(headerView);
        }
    }

    public boolean isHeader(int position) {
        return headerView != null && position == 0;
    }

    @Override
    public void onBindViewHolder(RecyclerDiscoverAdapter.RecyclerCardViewHolder holder, int position) {
        // The header has no ItemMeta content; binding it would treat the placeholder as a card.
        if (!isHeader(position)) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerDiscoverAdapter.RecyclerCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerDiscoverAdapter.RecyclerCardViewHolder holder;

        if (viewType == TYPE_HEADER && headerView != null) {
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    headerView.getLayoutParams());
            // Full span makes the header cover every column of the staggered grid instead of
            // sitting in one.
            params.setFullSpan(true);
            headerView.setLayoutParams(params);

            holder = new RecyclerCardViewHolder(parent, headerView);
        } else {
            holder = super.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }
}
