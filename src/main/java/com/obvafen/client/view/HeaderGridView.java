/*
 * Wraps the item adapter in an inner adapter that puts numColumns cells in front of the items for
 * each header. The first cell of each such row returns the header's container, and the other cells
 * get invisible fillers. addHeaderView and removeHeaderView change the shared headerInfos list and
 * notify that wrapper. setAdapter wraps only when there is both an adapter and at least one
 * header, and it unwraps a wrapper that is passed back in. onMeasure gives the grid's current
 * column count to the wrapper, whose change notice lays the grid out again. FullWidthLayout
 * stretches each container across the grid.
 */
package com.obvafen.client.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header rows above the items. Each header fills the first cell of its
 * own row and spans the grid's width; the other cells of that row stay empty. Headers can't be
 * clicked. getAdapter returns the wrapping adapter, whose positions count the header rows.
 */
public class HeaderGridView extends GridView {

    /**
     * Order here is row order: header i takes wrapper positions i*numColumns up to
     * (i+1)*numColumns-1.
     */
    private final ArrayList<HeaderInfo> headerInfos = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        HeaderInfo info = new HeaderInfo();
        // The grid cell is the container, not the header view itself, so the container can be
        // measured to full width.
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        info.view = view;
        info.container = container;
        headerInfos.add(info);

        // With no wrapper installed yet (a plain adapter set before the first header), setAdapter
        // is called again to wrap it; with no adapter at all, the next setAdapter wraps.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        } else if (adapter != null) {
            setAdapter(adapter);
        }
    }

    public void removeHeaderView(View view) {
        for (int i = 0; i < headerInfos.size(); i++) {
            HeaderInfo info = headerInfos.get(i);
            if (info.view == view) {
                // Removed from the list before notifying, so the new count has one row fewer. The
                // wrapper stays installed even when the last header goes; it then has zero header
                // cells and passes positions straight through.
                headerInfos.remove(i);
                info.container.removeView(view);
                ListAdapter adapter = getAdapter();
                if (adapter instanceof HeaderViewGridAdapter) {
                    ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unwrapping first means an adapter taken from getAdapter and set again is not wrapped
        // twice.
        if (adapter instanceof HeaderViewGridAdapter) {
            adapter = ((HeaderViewGridAdapter) adapter).getWrappedAdapter();
        }
        if (adapter != null && !headerInfos.isEmpty()) {
            HeaderViewGridAdapter wrapper = new HeaderViewGridAdapter(adapter);
            // setNumColumns ignores values of 0 or less, so a column count the grid does not know
            // yet leaves 1 until onMeasure sets the real one.
            wrapper.setNumColumns(getNumColumns());
            super.setAdapter(wrapper);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only after super.onMeasure does the grid know its column count. If it changed, for
        // example from 1 to 3 with 2 headers, the header cells grow from 2 to 6 and the grid is
        // notified to lay out again.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    private static class HeaderInfo {
        View view;
        ViewGroup container;
    }

    /**
     * Header container measured to the grid's inner width instead of the column width.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec the grid passes (one column) is ignored; the header gets the grid's
            // measured width minus its horizontal padding.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderViewGridAdapter implements WrapperListAdapter {
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter adapter;
        /**
         * Starts at 1, so each header takes exactly one cell until the real column count arrives.
         */
        private int numColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && this.numColumns != numColumns) {
                this.numColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        void notifyDataSetChanged() {
            dataSetObservable.notifyChanged();
        }

        private int getHeaderCellCount() {
            // Example: 2 headers and 3 columns give 6 header cells, so positions 0 to 2 are header
            // 0, positions 3 to 5 are header 1, and item 0 is at position 6.
            return headerInfos.size() * numColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False as soon as there is a header, since header cells are never enabled.
            return headerInfos.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells are disabled, which is why taps on headers do nothing.
            return position >= headerCells && adapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells have no item and answer null here, and -1 in getItemId.
            return position < headerCells ? null : adapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? -1 : adapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position >= headerCells) {
                return adapter.getView(position - headerCells, convertView, parent);
            }
            // Example with 3 columns: position 4 belongs to header 4/3 = 1, and 4%3 = 1 is not 0,
            // so it gets a filler.
            ViewGroup container = headerInfos.get(position / numColumns).container;
            if (position % numColumns == 0) {
                return container;
            }
            // The rest of a header row: empty cells as tall as the header.
            View filler = new View(parent.getContext());
            filler.setVisibility(View.INVISIBLE);
            // Uses the height the container had at its last layout, so the filler matches the
            // header cell beside it.
            filler.setMinimumHeight(container.getHeight());
            return filler;
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            // AbsListView does not recycle views of the IGNORE type, so a header container or
            // filler is never handed to the wrapped adapter as a convertView.
            return position < headerCells ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            // Header cells need no view type of their own because they are ignored by the
            // recycler.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The grid's observer goes on both sides: the wrapper's own notices (header or column
            // changes) and the wrapped adapter's data changes both reach it.
            dataSetObservable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
