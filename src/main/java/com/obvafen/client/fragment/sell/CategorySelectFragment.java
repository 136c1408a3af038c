/*
 * Category step of the sell flow, built on SelectItemFragment's list handling. The current choice
 * is restored from the activity's shared bundle by key through CategoryManager. The list shows the
 * normal categories wrapped as list objects. A tap records the wrapped category before the parent
 * handles the click. canGoNext then stores its key and, when the key changed, drops the selections
 * that depended on the old category.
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
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectFragment extends SelectItemFragment {
    private Category selectedCategory;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SellItemDetailsActivity activity = (SellItemDetailsActivity) getActivity();
        Bundle data = activity.getData();
        if (data != null) {
            String selectedCategoryKey = data.getString("category");
            if (!TextUtils.isEmpty(selectedCategoryKey)) {
                // Only a non-empty stored key is looked up, so a fresh flow starts with nothing
                // selected.
                selectedCategory = CategoryManager.getInstance(getActivity()).getRawCategoryByKey(selectedCategoryKey);
            }
        }
        // The restored choice is passed to the adapter separately from the list items, and is null
        // when no key was stored.
        listView.setAdapter(new ListAdapter(getActivity(), selectedCategory != null ? new CategoryListObject(selectedCategory) : null, CategoryListObject.createFrom(categoryManager.getNormalCategories())));
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_sell_item_category);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.item_category_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = (ListAdapter) parent.getAdapter();
        CommonListObject listObject = adapter.getItem(position);
        // Set before super.onItemClick, so the choice is already in place when the parent's
        // handling runs.
        selectedCategory = ((CategoryListObject) listObject).category;
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean canGoNext(Bundle data) {
        if (selectedCategory == null) {
            Toast.makeText(getActivity(), R.string.sell_toast_choose_category, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // clear the dependent selections when the category changes
            if ((data.getString("category") != null) && (!selectedCategory.getCategory().equals(data.getString("category")))) {
                data.remove("subcategory");
                data.remove("style");
                data.remove("brand");
                data.remove("sizes");
                data.remove("sizes_value");
                data.remove("colors");
            }
            data.putString("category", selectedCategory.getCategory());

            return true;
        }
    }

    private static class CategoryListObject implements CommonListObject {
        private Category category;

        /**
         * Null or empty input yields an empty list, never null.
         */
        public static List<CommonListObject> createFrom(List<Category> categories) {
            List<CommonListObject> result = new ArrayList<>();
            if (categories == null || categories.size() == 0) {
                return result;
            }
            for (Category category : categories) {
                result.add(new CategoryListObject(category));
            }
            return result;
        }

        public CategoryListObject(Category category) {
            this.category = category;
        }

        @Override
        public boolean hasSubItems() {
            return category.hasSubcategories();
        }

        /**
         * Returns the category's key string, which is the same value canGoNext stores under
         * "category".
         */
        @Override
        public String geyKey() {
            return category.getCategory();
        }

        @Override
        public String getName() {
            return category.getLocalizedTitle();
        }

        @Override
        public Object getWrappedObject() {
            return category;
        }
    }
}
