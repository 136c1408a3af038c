/*
 * Reads the category key from the activity's shared bundle, lists that category's subcategories
 * with any earlier choice preselected, and records each tapped row in selectedSubcategory.
 * canGoNext then writes that choice back into the bundle, or shows a toast and refuses to advance
 * while nothing is chosen. selectedSubcategory is the state that the click handler and canGoNext
 * share.
 */
package com.obvafen.client.fragment.sell;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Subcategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Subcategory step of the sell flow. It lists the subcategories of the category chosen in the
 * step before and stores the chosen key under "subcategory" in the activity's shared bundle.
 */
public class SubcategorySelectFragment extends SelectItemFragment {
    /**
     * Null until a stored key is looked up or a row is tapped; canGoNext blocks while it is null.
     */
    private Subcategory selectedSubcategory;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();
        Category category = categoryManager.getRawCategoryByKey(data.getString("category"));
        // A missing category, or one without subcategories, gives an empty list rather than null,
        // so createFrom always has a list to iterate.
        List<Subcategory> subcategories = category == null || category.getSubcategories() == null
                ? new ArrayList<Subcategory>() : category.getSubcategories();

        String selectedKey = data.getString("subcategory");
        // Restores the key stored by an earlier pass through this step so it shows as the current
        // choice.
        if (category != null && !TextUtils.isEmpty(selectedKey)) {
            selectedSubcategory = category.getSubcategoryBy(selectedKey);
        }
        // The current choice is wrapped on its own and passed beside the full list; it is null
        // when nothing was chosen before.
        listView.setAdapter(new ListAdapter(getActivity(), selectedSubcategory != null ? new SubcategoryListObject(selectedSubcategory) : null,
                SubcategoryListObject.createFrom(subcategories)));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.activity_filter_subcategory);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = (ListAdapter) parent.getAdapter();
        // Every row of this adapter wraps a SubcategoryListObject.
        selectedSubcategory = ((SubcategoryListObject) adapter.getItem(position)).subcategory;
        // The field is set before the base class handles the click, so the new choice is already
        // recorded when that handling runs.
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean canGoNext(Bundle data) {
        if (selectedSubcategory == null) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_subcategory, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Style, sizes and colors belong to one subcategory, so they are cleared when it changes.
        // Choosing the same subcategory again keeps them.
        if ((data.getString("subcategory") != null) && (!selectedSubcategory.getKey().equals(data.getString("subcategory")))) {
            // With "subcategory" stored as A and B now chosen, these four keys are removed; with
            // no key stored yet, nothing is removed.
            data.remove("style");
            data.remove("sizes");
            data.remove("sizes_value");
            data.remove("colors");
        }
        // Written on every pass that returns true, so the bundle then holds the same key as the
        // field.
        data.putString("subcategory", selectedSubcategory.getKey());
        return true;
    }

    private static class SubcategoryListObject implements CommonListObject {
        private Subcategory subcategory;

        /**
         * Keeps the input order with one wrapper per subcategory; an empty input gives an empty
         * list.
         */
        public static List<CommonListObject> createFrom(List<Subcategory> subcategories) {
            List<CommonListObject> result = new ArrayList<>();
            for (Subcategory subcategory : subcategories) {
                result.add(new SubcategoryListObject(subcategory));
            }
            return result;
        }

        public SubcategoryListObject(Subcategory subcategory) {
            this.subcategory = subcategory;
        }

        @Override
        public boolean hasSubItems() {
            return subcategory.hasStyles();
        }

        @Override
        public String geyKey() {
            return subcategory.getKey();
        }

        @Override
        public String getName() {
            return subcategory.getName();
        }

        @Override
        public Object getWrappedObject() {
            // Gives the unwrapped Subcategory back to code that only sees CommonListObject.
            return subcategory;
        }
    }
}
