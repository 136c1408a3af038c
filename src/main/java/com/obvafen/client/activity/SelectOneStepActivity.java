/*
 * Shows a single-choice list of brands, categories or subcategories and returns the chosen text to
 * the caller. One of the three static openers starts it for result with a step key, plus a
 * category value for subcategories. onCreate maps that value to a category key and sets the title.
 * Each onResume reloads the list, from CategoryManager or, for brands, from the web service.
 * setData puts an "all" entry first, and a tap returns the step key and the tapped text in the
 * intent.
 */
package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obvafen.client.R;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.CategoryManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("InflateParams")
public class SelectOneStepActivity extends AbstractLoadingActivity implements AdapterView.OnItemClickListener {
    private static final String KEY_ONE_STEP_PRESELECTED_STEP = "key_one_step_preselected_step";
    private static final String KEY_ONE_STEP_PARAMS_CATEGORY = "key_one_step_brand";
    public static final String KEY_ONE_STEP_STRING_KEY = "key";
    public static final String KEY_ONE_STEP_STRING_VALUE = "value";
    public static final String KEY_CATEGORY = "categories";
    public static final String KEY_SUBCATEGORY = "subcategories";
    public static final String KEY_BRAND = "brands";

    public static final int REQUEST_SELECT_ONE_STEP_SPECIFICATION = 2017;

    /**
     * Each opener sends the step key that decides the title and the data source. All three use the
     * same request code, so the caller tells results apart by KEY_ONE_STEP_STRING_KEY.
     */
    public static void openOneStepSelectorForBrand(Activity activity) {
        Intent data = new Intent(activity, SelectOneStepActivity.class);
        data.putExtra(KEY_ONE_STEP_PRESELECTED_STEP, KEY_BRAND);
        activity.startActivityForResult(data, REQUEST_SELECT_ONE_STEP_SPECIFICATION);
    }

    public static void openOneStepSelectorForCategory(Activity activity) {
        Intent data = new Intent(activity, SelectOneStepActivity.class);
        data.putExtra(KEY_ONE_STEP_PRESELECTED_STEP, KEY_CATEGORY);
        activity.startActivityForResult(data, REQUEST_SELECT_ONE_STEP_SPECIFICATION);
    }

    /**
     * The category passed here is a display value. onCreate turns it into a category key for the
     * subcategory lookup.
     */
    public static void openOneStepSelectorForSubCategory(Activity activity, String category) {
        Intent data = new Intent(activity, SelectOneStepActivity.class);
        data.putExtra(KEY_ONE_STEP_PRESELECTED_STEP, KEY_SUBCATEGORY);
        data.putExtra(KEY_ONE_STEP_PARAMS_CATEGORY, category);
        activity.startActivityForResult(data, REQUEST_SELECT_ONE_STEP_SPECIFICATION);
    }

    @BindView(R.id.list) ListView listView;


    private String key;
    private String category;
    private String title;

    /**
     * Rows shown by the list. Index 0 is the "all" entry once setData has run, so click positions
     * index straight into it.
     */
    private List<String> dataList = new LinkedList<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_select_one_step);
        key = getIntent().getStringExtra(KEY_ONE_STEP_PRESELECTED_STEP);
        if (getIntent().hasExtra(KEY_ONE_STEP_PARAMS_CATEGORY)) {
            category = getIntent().getStringExtra(KEY_ONE_STEP_PARAMS_CATEGORY);
            // Replaces the incoming value with the matching key from CategoryManager;
            // getRawCategoryByKey later looks up by that key.
            category = CategoryManager.getInstance(this).getCategoryKeyByValue(category);
        }

        ButterKnife.bind(this);
        title = getPageTitle(key);
        listView.setOnItemClickListener(this);
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Reuses the launching intent, so the result also carries the original step and category
     * extras next to the chosen key and value.
     */
    protected void finishWithResult(String key, String value) {
        Intent data = getIntent();
        data.putExtra(KEY_ONE_STEP_STRING_VALUE, value);
        data.putExtra(KEY_ONE_STEP_STRING_KEY, key);
        setResult(RESULT_OK, data);
    }

    private String getPageTitle(String key) {
        switch (key) {
            case KEY_BRAND:
                return getString(R.string.activity_filter_brand);
            case KEY_CATEGORY:
                return getString(R.string.filter_categories);
            case KEY_SUBCATEGORY:
                return getString(R.string.activity_filter_subcategory);
        }
        // An unknown key gives an empty title.
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        showData(false);
        setLoading(true);
        // loadData runs on every resume, so start from an empty list
        dataList.clear();
        // The category and subcategory branches fill the list synchronously. The brand branch
        // leaves the loading state on until its callback runs.
        switch (key) {
            case KEY_CATEGORY: {
                for (Category category : CategoryManager.getInstance(this).getNormalCategories()) {
                    dataList.add(category.getLocalizedTitle());
                }

                setData();
            }
            break;
            case KEY_SUBCATEGORY: {
                // Subcategories come from the category resolved in onCreate, shown by name.
                List<Subcategory> subcategoryList = CategoryManager.getInstance(this).getRawCategoryByKey(category).getSubcategories();
                for (Subcategory sub : subcategoryList) {
                    dataList.add(sub.getName());
                }
                setData();
            }
            break;
            case KEY_BRAND:
                getWebService().getBrands(null, null, new DataRequestCallback<List<Brand>>() {
                    @Override
                    public void onWebServiceResult(List<Brand> results) {
                        // Cleared again because the list may have been filled between the request
                        // and its answer.
                        dataList.clear();
                        for (Brand brand : results) {
                            dataList.add(brand.getName());
                        }
                        setData();
                    }

                    @Override
                    public void onWebServiceException(Exception e) {
                        // On failure an error with a retry action is shown. Retrying runs the
                        // whole loadData again.
                        setLoadingError(getString(R.string.remoting_error_undefined), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadData();
                            }
                        });
                    }
                });
                break;
        }
    }

    private void setData() {
        if (dataList == null) {
            dataList = new LinkedList<>();
        }
        // Adds the "all" entry at index 0 unless it is already first. Example: brands [A, B]
        // become [all, A, B], and tapping position 0 returns the "all" text as the value. An empty
        // list becomes just [all].
        if ((dataList.size() > 0 && !dataList.get(0).equals(getString(R.string.all))) || dataList.size() == 0) {
            dataList.add(0, getString(R.string.all));
        }

        // A new adapter is built on each load. It copies the list, so later edits to dataList do
        // not change the shown rows until the next setData.
        listView.setAdapter(new StringAdapter(getApplication(), dataList));

        showData(true);
        setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the step key with the text at the tapped position.
        finishWithResult(key, dataList.get(position));
        finish();
    }

    /**
     * Adapter over a private copy of the strings, showing each one in a single text row.
     */
    private class StringAdapter extends ArrayAdapter<String> {
        private List<String> dataList;

        public StringAdapter(Context context, List<String> data) {
            super(context, 0, data);
            dataList = new ArrayList<>(data);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public String getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and only inflates when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_step_select_list, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.item_step_textview);
            tv.setText(getItem(position));
            return convertView;
        }
    }
}
