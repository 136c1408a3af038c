/*
 * Shows a single-choice list for picking a category or subcategory as one page of the sell flow.
 * Subclasses supply the page title and fill the list through ListAdapter. Tapping a row moves the
 * checkmark to it and immediately calls the activity's goNext, so selecting and advancing happen
 * in one step. The adapter keeps the chosen item and matches rows to it by name.
 */
package com.obvafen.client.fragment.sell;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.tool.CategoryManager;

import java.util.List;

/**
 * Fragment that lets selecting a category or subcategory
 */
public abstract class SelectItemFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
        SellItemDetailsActivity.NextPageListener {

    protected TextView sectionTitleView;
    protected ListView listView;
    /**
     * Obtained in onAttach, which runs before onCreateView and onViewCreated, so it is ready in
     * both.
     */
    protected CategoryManager categoryManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        categoryManager = CategoryManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_item_category, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.item_category_title));
        sectionTitleView = (TextView) view.findViewById(R.id.section_title_view);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The subclass title replaces the generic category title set above. It is also used for
        // the action bar and the section header.
        actionBarTitle = getTitle();
        setTitle(getTitle());
        sectionTitleView.setText(getTitle());
    }

    @Override
    public boolean shouldOverrideBackButton() {
        return false;
    }

    protected abstract String getTitle();

    protected class ListAdapter extends ArrayAdapter<CommonListObject> {

        /**
         * Row view that last rendered the selected item. setSelection hides its checkmark before
         * switching.
         */
        private View selectionView;

        private CommonListObject selection;

        public ListAdapter(final Context context, final CommonListObject selection, final List<CommonListObject> objects) {
            // Resource id 0 is passed because getView inflates item_category_select_list itself.
            super(context, 0, objects);
            this.selection = selection;
        }

        public CommonListObject getSelection() {
            return selection;
        }

        public void setSelection(final CommonListObject newSelection) {
            if (selectionView != null) {
                selectionView.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
            }
            this.selection = newSelection;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_category_select_list, parent, false);
            }

            final CommonListObject o = getItem(position);

            final TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(o.getName());

            boolean shouldShowCheckbox;
            // Rows match the selection by name, not by object identity, so a same-named item from
            // a new list still shows as selected.
            shouldShowCheckbox = selection != null && o.getName().equals(selection.getName());

            if (shouldShowCheckbox) {
                selectionView = v;
            }
            // Row views are recycled, so the visibility is set on every call, both showing and
            // hiding.
            v.findViewById(R.id.checkbox).setVisibility(shouldShowCheckbox ? View.VISIBLE : View.INVISIBLE);

            return v;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final ListAdapter adapter = (ListAdapter) parent.getAdapter();
        // setSelection hides the old row's checkmark, and then the tapped row's checkmark is shown
        // directly, without refreshing the list.
        final CommonListObject item = adapter.getItem(position);
        ((ListAdapter) parent.getAdapter()).setSelection(item);

        view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);

        ((SellItemDetailsActivity) getActivity()).goNext();
    }

    public interface CommonListObject {

        /**
         * Serves both as the row title and as the key for matching rows to the selection.
         */
        String getName();

        Object getWrappedObject();

        boolean hasSubItems();

        String geyKey();
    }
}
