/*
 * A filter-and-search screen that edits an ItemsFilter received by Intent and returns it with
 * RESULT_OK. onCreate reads the filter, takes its "search" modifier or a new Search, and fills the
 * price spinners. initFromSearch then restores spinners and text views from that Search. The user
 * changes values through spinners, through selector screens whose answers arrive in
 * onActivityResult, and through an action-bar search box. finishWithResult rebuilds the Search
 * from the widgets with the buildSearch methods and writes it and the sort modifiers back into the
 * filter. The search box also drives a history list and a header row, with layer and showed
 * tracking whether that list is open.
 */
package com.obvafen.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.search.SearchUsersActivity;
import com.obvafen.client.adapter.SearchAdapter;
import com.obvafen.client.data.sugar.SearchHistory;
import com.obvafen.client.model.Condition;
import com.obvafen.client.model.Constants;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.PriceRange;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.cloudbox.AppOptions;
import com.zenvavo.common.util.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FiltersActivity extends AbstractLoadingActivity implements TextView.OnEditorActionListener, TextWatcher {

    /**
     * Extra keys shared with the caller: the filter travels in and out under BUNDLE_KEY_FILTER,
     * and a search string comes back from the search screen under BUNDLE_KEY_SEARCH_STRING.
     */
    public static final String BUNDLE_KEY_FILTER = "bundle_search";
    public static final String BUNDLE_KEY_SEARCH_STRING = "bundle_search_string";

    /**
     * Used both to start this screen and to recognise the search screen's result in
     * onActivityResult.
     */
    public static final int REQUEST_SEARCH = 1993;
    @BindView(R.id.filters_container)
     View container;
    @BindView(R.id.latest_searches)
    ListView searches;
    private SearchAdapter searchAdapter;
    private View headerView;

    @BindView(R.id.layer)
    View layer;
    /**
     * Arrives through the Intent and is changed in place. finishWithResult puts it back in the
     * result Intent.
     */
    ItemsFilter filter;
    /**
     * Not null after onCreate. The buildSearch methods rewrite its parts, and finishWithResult
     * stores it back under the "search" modifier.
     */
    Search search;

    @BindViews({R.id.filter_value_container_price, R.id.filter_value_container_sort, R.id.filter_value_container_brand,
            R.id.filter_value_container_condition, R.id.filter_value_container_category, R.id.filter_value_container_distance, R.id.filter_value_container_subcategory})
    List<View> containers;
    @BindView(R.id.filter_spinner_distance)
    Spinner distanceSpinner;
    /**
     * Set only by ActionSearchHandler when the menu's action view exists. beforeTextChanged relies
     * on it being set before the text watcher is registered.
     */
    private ImageView ivClear;


    @BindView(R.id.activity_filter_container_sort)
    View sortContainer;

    @BindView(R.id.filter_spinner_sort)
    Spinner sortSpinner;

    @BindView(R.id.filter_textview_brand)
    TextView brandTextView;
    @BindView(R.id.filter_textview_category)
    TextView categoryTextView;
    @BindView(R.id.filter_textview_subcategory)
    TextView subcategoryTextView;
    @BindView(R.id.filter_spinner_min_price)
    Spinner minPriceSpinner;
    @BindView(R.id.filter_spinner_max_price)
    Spinner maxPriceSpinner;
    @BindView(R.id.filter_spinner_condition)
    Spinner conditionSpinner;
    /**
     * Stays null until the options menu supplies its action view. Most uses check for null, and
     * the editor callback is only ever registered on this very view.
     */
    EditText searchTextView;


    int max = 0;

    /**
     * The caller receives the edited filter in onActivityResult under BUNDLE_KEY_FILTER with
     * request code REQUEST_SEARCH.
     */
    public static void openSearchAndFilters(Activity activity, ItemsFilter filter) {

        Intent i = new Intent(activity, FiltersActivity.class);
        i.putExtra(BUNDLE_KEY_FILTER, filter);
        activity.startActivityForResult(i, REQUEST_SEARCH);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_and_filters);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        // The spinner and text view fields are null until this bind, so nothing below may run
        // before it.
        ButterKnife.bind(this);
        // The caller must pass a filter, because this line dereferences it immediately.
        filter = (ItemsFilter) getIntent().getSerializableExtra(BUNDLE_KEY_FILTER);
        search = (Search) filter.getModifier("search");

        if (search == null) {
            search = new Search();
        }

        // Each spinner gets its own adapter because the adapter keeps its spinner to mark the
        // checked row and to change the selection. Both adapters read the same list from
        // AppOptions. Position 0 is shown unformatted and means "no bound" in buildSearchPrice.
        PriceFilterSpinnerAdapter priceFilterSpinnerAdapter = new PriceFilterSpinnerAdapter(this, AppOptions.fetchPrices(this), maxPriceSpinner);
        maxPriceSpinner.setAdapter(priceFilterSpinnerAdapter);

        PriceFilterSpinnerAdapter priceFilterSpinnerAdapter2 = new PriceFilterSpinnerAdapter(this, AppOptions.fetchPrices(this), minPriceSpinner);
        minPriceSpinner.setAdapter(priceFilterSpinnerAdapter2);

        // Runs after the adapters are set, because initFromSearch selects positions inside them.
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * A failure while restoring the UI is logged and swallowed. Widgets set before the failure
     * keep their restored values, and the rest keep their defaults.
     */
    private void init() {

        try {

            initFromSearch();

        } catch (Exception exception) {
            Crashlytics.logException(exception);
            exception.printStackTrace();
        }
    }


    /**
     * The first back press only closes an open history list and its layer. Otherwise the screen
     * closes as cancelled.
     */
    @Override
    public void onBackPressed() {
        if (searches != null && searches.getVisibility() == View.VISIBLE) {
            searches.setVisibility(View.GONE);
            showed = false;
            layer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The home/up button cancels without building a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean returnValue = true;
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    /**
     * ActionSearchHandler does its wiring in its constructor. The instance stays alive as the
     * clear button's click listener, so it is not kept in a field.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_activity_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_item_search_new);
        View actionView = MenuItemCompat.getActionView(item);
        new ActionSearchHandler(actionView);

        return  true;
    }

    /**
     * The menu is inflated again only if the search item is missing, which avoids duplicate items
     * and a second handler.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        if (menu.findItem(R.id.menu_item_search_new) == null) {
            getMenuInflater().inflate(R.menu.search_activity_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_item_search_new);
            View actionView = MenuItemCompat.getActionView(item);
            new ActionSearchHandler(actionView);
        }

        return  true;
    }

    /**
     * buildSearchSort writes into the filter's modifiers directly, while the other builders
     * rewrite parts of search, which is then stored as the "search" modifier. The launching Intent
     * is reused, so its other extras come back too. This method does not finish; applyFilter and
     * onEditorAction do that afterwards.
     */
    private void finishWithResult() {

        buildSearchSort();
        buildSearchPrice();
        buildSearchBrandAndModel();
        buildSearchCategoryAndSubcategories();
        buildSearchDistance();
        buildSearchString();
        buildSearchCondition();

        filter.getModifiers().put("search", search);

        Intent data = getIntent();
        data.putExtra(BUNDLE_KEY_FILTER, filter);
        setResult(RESULT_OK, data);
    }

    /**
     * The string is cleared first, so a blank or whitespace-only box yields null. Non-blank text
     * is stored untrimmed, for example "  shoes " stays "  shoes ".
     */
    private void buildSearchString() {
        search.setString(null);
        if (searchTextView != null && searchTextView.getText() != null) {
            if (searchTextView.getText().toString().trim().length() > 0) {
                search.setString(searchTextView.getText().toString());
            }
        }
    }

    /**
     * Maps the sort spinner position to modifier pairs: 1 newest by createdAt, 2 by discount, 3
     * price descending, 4 price ascending, and 0 removes both keys. Any other position leaves
     * existing keys untouched. initFromSearch relies on this same mapping in reverse.
     */
    private void buildSearchSort() {
        int selectedItemPosition = sortSpinner.getSelectedItemPosition();
        if (selectedItemPosition == 0) {
            filter.getModifiers().remove("sortOrder");
            filter.getModifiers().remove("sortBy");
        } else if (selectedItemPosition == 1) {
            filter.getModifiers().put("sortOrder", "descending");
            filter.getModifiers().put("sortBy", "createdAt");
        } else if (selectedItemPosition == 2) {
            filter.getModifiers().put("sortOrder", "descending");
            filter.getModifiers().put("sortBy", "discount");
        } else if (selectedItemPosition == 3) {
            filter.getModifiers().put("sortOrder", "descending");
            filter.getModifiers().put("sortBy", "price");
        } else if (selectedItemPosition == 4) {
            filter.getModifiers().put("sortOrder", "ascending");
            filter.getModifiers().put("sortBy", "price");
        }
    }

    /**
     * Position 0 on either spinner means no bound on that side. The item strings are the raw digit
     * strings, because formatting is applied only in the adapter's views, so they parse directly
     * as BigDecimal. For example, min at 0 and max item "500" yield a range with only a max of 500
     * MYR.
     */
    private void buildSearchPrice() {
        search.setPriceRange(null);
        if (minPriceSpinner.getSelectedItemPosition() != 0 || maxPriceSpinner.getSelectedItemPosition() != 0) {
            PriceRange priceRange = new PriceRange();
            if (maxPriceSpinner.getSelectedItemPosition() > 0) {
                Price finalMax = Price.obtain("MYR",
                        new BigDecimal(
                                maxPriceSpinner.getSelectedItem().toString()
                        ));

                priceRange.setMax(finalMax);
            }

            if (minPriceSpinner.getSelectedItemPosition() > 0) {
                Price finalMin = Price.obtain("MYR",
                        new BigDecimal(
                                minPriceSpinner.getSelectedItem().toString()
                        ));
                priceRange.setMin(finalMin);
            }

            search.setPriceRange(priceRange);
        }

    }

    /**
     * The text equal to the localized "All" string means no brand. Models are always cleared,
     * since this screen has no model choice.
     */
    private void buildSearchBrandAndModel() {
        search.setBrands(null);
        search.setModels(null);
        if (!brandTextView.getText().toString().equals(getString(R.string.all))) {
            List<String> finalBrands = new LinkedList<String>();
            finalBrands.add(brandTextView.getText().toString());
            search.setBrands(finalBrands);
        }
    }


    /**
     * The text views show localized values, so CategoryManager maps them back to keys before they
     * go into the Search. The "All" text on either view leaves that part null.
     */
    private void buildSearchCategoryAndSubcategories() {
        search.setCategory(null);
        search.setSubcategories(null);
        if (!categoryTextView.getText().toString().equals(getString(R.string.all))) {
            List<String> finalCategories = new LinkedList<String>();
            finalCategories.add(CategoryManager.getInstance(this).getCategoryKeyByValue(categoryTextView.getText().toString()));
            search.setCategory(finalCategories);
        }

        if (!subcategoryTextView.getText().toString().equals(getString(R.string.all))) {
            List<String> finalSubcategories = new LinkedList<String>();
            finalSubcategories.add(CategoryManager.getInstance(this).getSubCategoryByValue(subcategoryTextView.getText().toString()));
            search.setSubcategories(finalSubcategories);
        }


    }

    /**
     * A max distance of -1 with a null location means no distance limit. A spinner item such as
     * "10 KM" becomes 10 * 1000 = 10000 meters. If the user's location is unknown, the chosen
     * distance is dropped.
     */
    private void buildSearchDistance() {
        search.setMaxDistance(-1);
        search.setLocation(null);
        if (distanceSpinner.getSelectedItemPosition() != 0) {
            Location location = UserInfoManager.getInstance(this).getUserLocation();
            if (location != null) {
                double distance = Double.parseDouble(distanceSpinner.getSelectedItem().toString().replace(" KM", "").trim()) * 1000;
                search.setMaxDistance(distance);
                search.setLocation(location);
            }
        }

    }

    /**
     * The selected item is matched against the localized name of each Condition, and that
     * condition's value is stored. If no name matches, an empty list is still set.
     */
    private void buildSearchCondition() {
        search.setCondition(null);
        if (conditionSpinner.getSelectedItemPosition() != 0) {
            List<String> finalConditions = new LinkedList<String>();
            for (Condition iterator : Constants.CONDITION_LIST) {
                if (getString(iterator.getName()).equals(conditionSpinner.getSelectedItem().toString())) {
                    finalConditions.add(iterator.getValue());
                    break;
                }
            }
            search.setCondition(finalConditions);
        }
    }

    /**
     * Returns the screen width in dp, computed as pixels divided by density: 1080 px at density
     * 3.0 gives 360. ActionSearchHandler converts it back to pixels for the search box width.
     */
    private int getActionBarWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (displayMetrics.widthPixels / getApplicationContext().getResources().getDisplayMetrics().density);
    }

    @OnClick({R.id.activity_filter_container_sort, R.id.activity_filter_container_min_price, R.id.activity_filter_container_max_price,
            R.id.activity_filter_container_distance, R.id.activity_filter_container_category, R.id.activity_filter_container_subcategory,
            R.id.activity_filter_container_condition, R.id.activity_filter_container_brand})
    void onClick(View view) {
        showed = false;
        if (searches != null) {
            searches.setVisibility(View.GONE);
        }
        switch (view.getId()) {

            case R.id.activity_filter_container_sort:
                sortSpinner.performClick();
                break;

            case R.id.activity_filter_container_min_price:
                minPriceSpinner.performClick();
                break;

            case R.id.activity_filter_container_max_price:
                maxPriceSpinner.performClick();
                break;

            case R.id.activity_filter_container_distance:
                distanceSpinner.performClick();
                break;

            case R.id.activity_filter_container_category:
                SelectOneStepActivity.openOneStepSelectorForCategory(this);
                break;

            case R.id.activity_filter_container_subcategory:
                // The subcategory selector needs a concrete category to list from, so it is not
                // opened while the category shows "All".
                if (!categoryTextView.getText().equals(getString(R.string.all))) {
                    SelectOneStepActivity.openOneStepSelectorForSubCategory(this, categoryTextView.getText().toString());
                }
                break;

            case R.id.activity_filter_container_condition:
                conditionSpinner.performClick();
                break;

            case R.id.activity_filter_container_brand:
                SelectOneStepActivity.openOneStepSelectorForBrand(this);
                break;

            default:
                break;
        }

    }

    /**
     * Backs both price spinners. The collapsed view shows the selected price centered and
     * formatted. Drop-down rows carry a radio button marking the current selection, and picking a
     * row sets the selection, then closes the popup by sending a Back key press.
     */
    public class PriceFilterSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

        private final Context context;
        private final Spinner spinner;
        /**
         * The same array handed to the superclass; getCount and getItem read it directly.
         */
        private String[] data;

        public PriceFilterSpinnerAdapter(Context context, String[] objects, Spinner spinner) {
            super(context, R.layout.support_simple_spinner_dropdown_item, objects);
            this.data = objects;
            this.context = context;
            this.spinner = spinner;
        }

        public int getCount() {
            return data.length;
        }

        public String getItem(int i) {
            return data[i];
        }

        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * A new TextView is built on each call and the recycled view is ignored. Position 0 is
         * shown as-is, and other positions are formatted, so "1500" shows as "RM 1,500".
         */
        public View getView(final int position, View view, ViewGroup viewGroup) {
            TextView txt = new TextView(context);
            txt.setGravity(Gravity.CENTER);
            if (position == 0) {
                txt.setText(data[position]);
            } else {
                txt.setText(getFormalizedPrice(data[position]));
            }
            txt.setTextAppearance(context, R.style.filters_spinner_widget);
            txt.setTextColor(context.getResources().getColor(R.color.obvafen_blue));
            return txt;
        }

        /**
         * The radio is tagged with its row, and the row is tagged with its position. A check
         * change on the radio can then click the row, and the row click knows which position to
         * select.
         */
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            final View view = LayoutInflater.from(context).inflate(R.layout.filter_spinner_item, null);
            if (position == 0) {
                ((TextView) view.findViewById(R.id.text)).setText(data[position]);
            } else {
                ((TextView) view.findViewById(R.id.text)).setText(getFormalizedPrice(data[position]));
            }
            ((TextView) view.findViewById(R.id.text)).setSingleLine(false);

            view.findViewById(R.id.radio).setTag(view);
            view.setTag(position);
            // The current selection is checked before the change listener is attached, so this
            // pre-check does not trigger a row click.
            if (spinner.getSelectedItemPosition() == position) {
                ((RadioButton) view.findViewById(R.id.radio)).toggle();
            }

            ((RadioButton) view.findViewById(R.id.radio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((View) buttonView.getTag()).performClick();
                }
            });

            // The row click selects the position, reports an item click, then sends Back down and
            // up to the root view to dismiss the drop-down.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    spinner.setSelection((Integer) v.getTag(), true);
                    spinner.performItemClick(view, position, position);
                    View rootView = view.getRootView();
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            });
            return view;
        }
    }

    /**
     * Inserts a comma every three digits counting from the right, then prefixes "RM ". i starts at
     * length - 3 and stops above 0, so no leading comma appears. Trace for "1234567": i=4 gives
     * "1234,567", i=1 gives "1,234,567", and the result is "RM 1,234,567". "100" starts at i=0 and
     * gets no comma. Any non-digit character is counted as a digit.
     */
    public static String getFormalizedPrice(String price) {
        String currency = "RM ";
        StringBuilder stringBuilder = new StringBuilder(price);

        int ch = 0;
        for (int i = price.length() - 3; i > 0; i -= 3) {
            if (i > 0) {
                stringBuilder.insert(i, ',');
                ch++;
            }
        }
        stringBuilder.insert(0, currency);
        return stringBuilder.toString();
    }

    /**
     * Keeps min at or below max by swapping the two selections when the new min lies above the
     * max. For example, min picked at 5 with max at 3 sets max to 5 and min to 3. Position 0 on
     * either side means no bound, so no swap happens. Callbacks raised by these selections find
     * the pair already ordered.
     */
    @OnItemSelected(R.id.filter_spinner_min_price)
    void onItemSelectedMinPrice(int position) {
        if (position != 0 && maxPriceSpinner.getSelectedItemPosition() != 0) {
            if (position > maxPriceSpinner.getSelectedItemPosition()) {
                int tmp = maxPriceSpinner.getSelectedItemPosition();
                maxPriceSpinner.setSelection(position);
                minPriceSpinner.setSelection(tmp);
            }
        }
    }

    /**
     * Mirror of onItemSelectedMinPrice: a new max below the min swaps the two selections.
     */
    @OnItemSelected(R.id.filter_spinner_max_price)
    void onItemSelectedMaxPrice(int position) {
        if (position != 0 && minPriceSpinner.getSelectedItemPosition() != 0) {
            if (position < minPriceSpinner.getSelectedItemPosition()) {
                int tmp = minPriceSpinner.getSelectedItemPosition();
                minPriceSpinner.setSelection(position);
                maxPriceSpinner.setSelection(tmp);
            }
        }
    }

    /**
     * Results with request code 2017 carry a key naming the field and its chosen display value.
     * Any other code that is not REQUEST_SEARCH is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 2017) {
            String key = data.getStringExtra("key");
            String value = data.getStringExtra("value");
            // A different category resets the subcategory to "All", because the old subcategory
            // may not belong to it. A category of "All" disables and dims the subcategory.
            if (key.equals("categories")) {
                if (!value.equals(categoryTextView.getText().toString())) {
                    subcategoryTextView.setText(getString(R.string.all));
                }
                categoryTextView.setText(value);

                if (categoryTextView.getText().toString().equals(getString(R.string.all))) {
                    subcategoryTextView.setEnabled(false);
                    subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue_alpha));
                } else {
                    subcategoryTextView.setEnabled(true);
                    subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue));
                }
            } else if (key.equals("subcategories")) {
                subcategoryTextView.setText(value);
                subcategoryTextView.setEnabled(true);
                subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue));
            } else if (key.equals("brands")) {
                brandTextView.setText(value);

            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_SEARCH) {
            // The returned string goes both into search and into the box, so finishWithResult's
            // buildSearchString keeps it.
            String searchString = data.getStringExtra(BUNDLE_KEY_SEARCH_STRING);
            search.setString(searchString);
            if (searchTextView != null) {
                searchTextView.setText(searchString);
                searchTextView.setSelection(searchTextView.getText().toString().length());
            }
            Utils.hideKeyboard(this);
        }
    }

    /**
     * Builds the result into the filter and closes. RESULT_OK is set inside finishWithResult
     * before finish.
     */
    @OnClick(R.id.filter_button)
    void applyFilter(View view) {
        finishWithResult();
        finish();
    }

    /**
     * Restores the UI from the filter's "search" modifier. Without one, the empty Search created
     * in onCreate is kept.
     */
    private void initFromSearch() {

        // The modifier is read again so the restore reflects the filter even if search was
        // replaced since onCreate.
        if (filter.getModifier("search") != null) {
            search = (Search) filter.getModifier("search");
        }

        // upperCount counts every entry from fetchPrices, including "All", so it equals the
        // adapter position. Amounts are compared as ints, so decimals are truncated. With prices
        // "All", "100", "500" and a max of 500, the max spinner goes to position 2.
        if (search.getPriceRange() != null) {
            int upperCount = 0;
            for (String price : AppOptions.fetchPrices(this)) {

                // hack pt. .. All
                if (price.equals(getString(R.string.all))) {
                    upperCount++;
                } else {
                    // min price
                    if (search.getPriceRange().getMin() != null && search.getPriceRange().getMin().getAmount().intValue() == Integer.parseInt(price)) {
                        minPriceSpinner.setSelection(upperCount);
                    }

                    // max price
                    if (search.getPriceRange().getMax() != null && search.getPriceRange().getMax().getAmount().intValue() == Integer.parseInt(price)) {
                        maxPriceSpinner.setSelection(upperCount);
                    }

                    upperCount++;
                }
            }

        }

        // distance init
        if (search.getMaxDistance() > 0) {
            int upperCount = 0;
            for (String distance : getResources().getStringArray(R.array.distance_values)) {
                // hack pt. .. All
                if (distance.equals(getString(R.string.all))) {
                    upperCount++;
                } else {
                    distance = distance.replace(getString(R.string.km), "").trim();

                    if (search.getMaxDistance() == (Integer.parseInt(distance) * 1000)) {
                        distanceSpinner.setSelection(upperCount);
                    }
                    upperCount++;

                }
            }
        }

        // brand init
        if (search.getBrands() != null && search.getBrands().size() > 0) {
            brandTextView.setText(search.getBrands().get(0));
        }

        // condition init
        if (search.getCondition() != null && search.getCondition().size() > 0) {
            String[] conditions = getResources().getStringArray(R.array.condition_values);
            for (Condition iterator : Constants.CONDITION_LIST) {
                if (iterator.equals(search.getCondition().get(0))) {
                    conditionSpinner.setSelection(Arrays.asList(conditions).indexOf(getString(iterator.getName())));
                }
            }
        }

        // category init
        if (search.getCategory() != null && search.getCategory().size() > 0) {
            categoryTextView.setText(CategoryManager.getInstance(this).getLocalizedCategoryByKey(search.getCategory().get(0)));
            subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue));
        } else {
            subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue_alpha));
        }

        // subcategory init
        if (search.getSubcategories() != null && search.getSubcategories().size() > 0) {
            subcategoryTextView.setText(CategoryManager.getInstance(this).getLocalizedSubCategoryByKey(search.getSubcategories().get(0)));
            subcategoryTextView.setTextColor(getResources().getColor(R.color.obvafen_blue));
        }

        // sort init
        if (filter.getModifiers() != null && filter.getModifiers().get("sortOrder") != null && filter.getModifiers().get("sortBy") != null) {

            if (filter.getModifiers().get("sortOrder").toString().equals("descending")
                    && filter.getModifiers().get("sortBy").toString().equals("discount")) {
                sortSpinner.setSelection(2);
            } else if (filter.getModifiers().get("sortOrder").toString().equals("descending")
                    && (filter.getModifiers().get("sortBy").toString().equals("createdAt"))) {
                sortSpinner.setSelection(1);
            } else if (filter.getModifiers().get("sortOrder").toString().equals("descending")
                    && (filter.getModifiers().get("sortBy").toString().equals("price"))) {
                sortSpinner.setSelection(3);
            } else if (filter.getModifiers().get("sortOrder").toString().equals("ascending")
                    && (filter.getModifiers().get("sortBy").toString().equals("price"))) {
                sortSpinner.setSelection(4);
            } else {
                sortSpinner.setSelection(0);
            }
        }
    }


    /**
     * A fresh Search that carries only the user's country.
     */
    private void resetSearch() {
        search = new Search();
        String country = com.obvafen.client.tool.Utils.getUserCountry(this);
        search.addCountry(country);
    }

    /**
     * Only the keyboard's search action is handled. Blank text clears the search string, while
     * non-blank text is saved to search history and applied. The screen then returns its result
     * the same way applyFilter does.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            if (search == null) {
                resetSearch();
            }

            if (TextUtils.isEmpty(searchTextView.getText()) || TextUtils.isEmpty(searchTextView.getText().toString().trim())) {
                search.setString(null);
            } else {
                SearchHistory.AddSearch(searchTextView.getText().toString());
                search.setString(searchTextView.getText().toString());
            }

            finishWithResult();
            finish();
            handled = true;
        }
        return handled;
    }

    /**
     * s.length() - count + after is the length the text will have after this change. For example,
     * deleting both characters of "ab" gives 2 - 2 + 0 = 0, which hides the clear icon.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (s.length() - count + after > 0) {
            ivClear.setVisibility(View.VISIBLE);
        } else {
            ivClear.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * True while the history list was opened by touching the search box. It stops a reload on
     * every touch, and every path that hides the list resets it.
     */
    private boolean showed = false;

    /**
     * The header is added only once. The adapter is detached around addHeaderView because ListView
     * on older platform versions only accepts headers added before an adapter is set. Clearing the
     * text removes the header and hides the list when nothing else is in it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (searches != null && headerView != null) {
            if (!TextUtils.isEmpty(s.toString().trim())) {
                ((TextView) headerView.findViewById(R.id.txt_search)).setText(getString(R.string.search_user, s.toString()));
                if (searches.getHeaderViewsCount() == 0) {
                    searches.setAdapter(null);
                    searches.addHeaderView(headerView);
                    searches.setAdapter(searchAdapter);
                    searches.setVisibility(View.VISIBLE);
                    layer.setVisibility(View.VISIBLE);
                }
            } else {
                searches.removeHeaderView(headerView);
                if (searches.getAdapter() == null || searches.getAdapter().getCount() == 0) {
                    searches.setVisibility(View.GONE);
                    layer.setVisibility(View.GONE);
                }
            }
        } else {
            // Reached when text changes before headerView exists, for example on the first typed
            // character before the box was touched. The event is logged, not thrown.
            Crashlytics.logException(new Exception("unexpected behaviour !!"));
        }
    }

    /**
     * Blank text clears the search string. Otherwise the header is created on demand and tagged
     * with the current text, which its click handler and the list's item click read.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s.toString().trim())) {
            search.setString(null);
        } else {
            if (headerView == null) {
                initHeaderView();
            }
            headerView.setTag(R.id.search_tag, s.toString());
        }
    }

    /**
     * Wires the action-bar search box: touch opens history, the activity handles the search action
     * and text changes, and clicks on the clear icon reach onClick.
     */
    private class ActionSearchHandler implements View.OnClickListener {
        public ActionSearchHandler(View actionSearchView) {
            if (actionSearchView != null) {
                searchTextView = (EditText) actionSearchView.findViewById(R.id.text);
                if (search.getString() != null) {
                    searchTextView.setText(search.getString().trim());
                }
                ivClear = (ImageView) actionSearchView.findViewById(R.id.image_clear);
                searchTextView.setHint(R.string.search);

                if (search != null && !TextUtils.isEmpty(search.getString())) {
                    searchTextView.setText(search.getString());
                }
                // The box spans the full screen width: getActionBarWidth returns dp and pxFromDp
                // converts it back to pixels.
                int textWidth = com.obvafen.client.tool.Utils.pxFromDp(getApplicationContext(), getActionBarWidth());
                searchTextView.setWidth(textWidth);

                if (ivClear != null) {
                    ivClear.setOnClickListener(this);
                }
                // The first touch opens the history list and layer. Returning false lets the
                // EditText still handle the touch for focus and cursor placement.
                searchTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (!showed) {
                            showed = true;
                            layer.setVisibility(View.VISIBLE);
                            loadToolBarSearch();

                        }
                        return false;
                    }
                });

                searchTextView.setOnEditorActionListener(FiltersActivity.this);
                searchTextView.addTextChangedListener(FiltersActivity.this);

                if (!TextUtils.isEmpty(searchTextView.getText().toString())) {
                    ivClear.setVisibility(View.VISIBLE);
                }
                if (search != null && search.getString() != null) {
                    searchTextView.setText(search.getString().trim());
                }
                if (!TextUtils.isEmpty(searchTextView.getText())) {
                    searchTextView.setSelection(searchTextView.getText().toString().length());
                }

            }

        }

        /**
         * Setting empty text fires the text watcher, which clears the search string and removes
         * the user-search header.
         */
        @Override
        public void onClick(View view) {
            if (searchTextView != null) {
                searchTextView.setText("");
                ivClear.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds a new adapter from all stored searches on each call, and hides the list and layer
     * when there are none. When the box already has text, the user-search header is added with
     * that text as its tag.
     */
    public void loadToolBarSearch() {

        searches.setVisibility(View.VISIBLE);
        List<String> allSearches = SearchHistory.GetAllSearches();
        searchAdapter = new SearchAdapter(this, allSearches);
        searches.setAdapter(searchAdapter);
        if (allSearches.size() == 0) {
            searches.setVisibility(View.GONE);
            layer.setVisibility(View.GONE);
        }

        initHeaderView();
        if (searchTextView != null && !TextUtils.isEmpty(searchTextView.getText())) {
            headerView.setTag(R.id.search_tag, searchTextView.getText().toString());
            ((TextView) headerView.findViewById(R.id.txt_search)).setText(getString(R.string.search_user, searchTextView.getText().toString()));
            if (searches.getHeaderViewsCount() == 0) {
                searches.setAdapter(null);
                searches.addHeaderView(headerView);
                searches.setAdapter(searchAdapter);
            }
        }
        // Each clicked row, including the header, supplies its text through the search_tag tag.
        // That text is put in the box, and the list and layer close.
        searches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String searchString = (String) view.getTag(R.id.search_tag);
                searchTextView.setText(searchString);
                searchTextView.setSelection(searchString.length());
                Utils.hideKeyboard(FiltersActivity.this);
                searches.setVisibility(View.GONE);
                showed = false;
                layer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inflates the header only once and reuses it. Each call replaces its click listener, which
     * closes the list and opens user search with the text tagged on the header.
     */
    private void initHeaderView() {
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.list_item_search, null);
        }
        headerView.findViewById(R.id.person_icon).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.item_icon).setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String textSearch = (String) headerView.getTag(R.id.search_tag);

                searches.setVisibility(View.GONE);
                showed = false;
                SearchUsersActivity.openSearchUsers(FiltersActivity.this, textSearch);
            }
        });
    }

    /**
     * Tapping the layer closes an open history list, then hides the layer itself.
     */
    @OnClick(R.id.layer)
    void clickOnLayer(View v) {
        if (searches != null && searches.getVisibility() == View.VISIBLE) {
            searches.setVisibility(View.GONE);
            showed = false;
        }
        v.setVisibility(View.GONE);
    }
}
