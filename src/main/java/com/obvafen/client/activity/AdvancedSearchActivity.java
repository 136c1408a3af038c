/*
 * Runs an advanced search screen with spinners for category, condition, distance, price range and
 * sort order, plus a checkbox for the connected marketplace. On creation, an ItemsFilter passed in
 * the intent under BUNDLE_KEY_FILTER pre-fills the controls. On search, the choices are turned
 * into a Search modifier on a new ItemsFilter, which is returned as the activity result under
 * "bundle_key_custom_filter". Spinner positions are tied to list order: position 0 means "all",
 * and later positions index into distanceMap keys, CONDITION_LIST or the fixed sort order shared
 * by obtainFilter and setFieldsData. The price range is kept in selectedPriceMin/selectedPriceMax,
 * where -1 means no bound, and is edited through PriceRangeDialog.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.fragment.dialog.PriceRangeDialog;
import com.obvafen.client.model.Condition;
import com.obvafen.client.model.Constants;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.PriceRange;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.location.LocationProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSearchActivity extends ToolbarActivity implements View.OnClickListener, View.OnTouchListener,
        PriceRangeDialog.PriceRangeDialogListener {

    public static final int INTENT_ACTION_OBTAIN_FILTER = 1001;
    /**
     * Extra key for the incoming filter; setFieldsData reads it, and the reset action removes it
     * so a rebuild does not re-apply the old filter.
     */
    public static final String BUNDLE_KEY_FILTER = "bundle_key_filter";
    private MarketPlacesManager marketPlacesManager;
    private CategoryManager categoryManager;
    private Spinner categorySelect;
    private Spinner conditionSelect;
    private Spinner distanceSelect;
    private Spinner priceSelect;
    private Spinner sortingSelect;
    private TextView tvReset;

    /**
     * -1 marks an unset bound; when both are -1, doSearch adds no price range.
     */
    private int selectedPriceMin = -1;
    private int selectedPriceMax = -1;

    /**
     * Keys are distances in metres, whose labels are the value in kilometres (500 is shown as
     * 0.5). LinkedHashMap keeps insertion order, so spinner position p > 0 maps to the (p-1)th
     * key.
     */
    private Map<Integer, String> distanceMap;
    /**
     * Only the values are shown; their insertion order fixes spinner positions 0 to 5, which
     * obtainFilter and setFieldsData translate to filter types.
     */
    private Map<Integer, String> sortingTypeMap;
    private TextView schoolName;
    private CheckBox schoolCheckbox;
    private ImageView schoolLogo;
    private ImageView schoolArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        setTitle(getString(R.string.advanced_search_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        marketPlacesManager = MarketPlacesManager.getInstance(getApplicationContext());
        categoryManager = CategoryManager.getInstance(this);
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_advanced_search);

        // Example: "5 km" is the fourth entry, so with "all" at position 0 it appears at spinner
        // position 4 and doSearch maps it back to key index 3, which is 5000.
        distanceMap = new LinkedHashMap<>();
        distanceMap.put(500, String.format(getString(R.string.advanced_search_range_km), 0.5));
        distanceMap.put(1000, String.format(getString(R.string.advanced_search_range_km), 1));
        distanceMap.put(2000, String.format(getString(R.string.advanced_search_range_km), 2));
        distanceMap.put(5000, String.format(getString(R.string.advanced_search_range_km), 5));
        distanceMap.put(10000, String.format(getString(R.string.advanced_search_range_km), 10));
        distanceMap.put(25000, String.format(getString(R.string.advanced_search_range_km), 25));
        distanceMap.put(50000, String.format(getString(R.string.advanced_search_range_km), 50));
        distanceMap.put(100000, String.format(getString(R.string.advanced_search_range_km), 100));
        distanceMap.put(200000, String.format(getString(R.string.advanced_search_range_km), 200));

        sortingTypeMap = new LinkedHashMap<>();
        sortingTypeMap.put(0, getString(R.string.advanced_search_sort_all));
        sortingTypeMap.put(R.string.advanced_search_sort_lowest_price, getString(R.string.advanced_search_sort_lowest_price));
        sortingTypeMap.put(R.string.advanced_search_sort_highest_price, getString(R.string.advanced_search_sort_highest_price));
        sortingTypeMap.put(R.string.advanced_search_sort_newest, getString(R.string.advanced_search_sort_newest));
        sortingTypeMap.put(R.string.advanced_search_sort_nearest, getString(R.string.advanced_search_sort_nearest));
        sortingTypeMap.put(R.string.advanced_search_sort_popular, getString(R.string.advanced_search_sort_popular));

        categorySelect = (Spinner) findViewById(R.id.search_category);
        conditionSelect = (Spinner) findViewById(R.id.search_condition);
        distanceSelect = (Spinner) findViewById(R.id.search_distance);
        priceSelect = (Spinner) findViewById(R.id.search_price_range);
        sortingSelect = (Spinner) findViewById(R.id.search_sorting);
        tvReset = (TextView) findViewById(R.id.tvReset);

        schoolName = (TextView) findViewById(R.id.school_name);
        schoolCheckbox = (CheckBox) findViewById(R.id.marketplace_checkbox);
        schoolLogo = (ImageView) findViewById(R.id.school_logo);
        schoolArrow = (ImageView) findViewById(R.id.arrow_icon);

        tvReset.setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.join_marketplace).setOnClickListener(this);

        // Builds every adapter and then applies any incoming filter, so the views found above must
        // already be assigned.
        setAdapters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust session tracking is paired with onPause so the SDK sees the screen's foreground
        // time.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar search action runs the same path as the search button.
        if (item.getItemId() == R.id.menu_item_advanced_search) {
            doSearch();
            return false;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replacing an adapter resets its spinner to position 0, so calling this again from the reset
     * action clears every selection before setFieldsData re-applies whatever filter the intent
     * still holds.
     */
    private void setAdapters() {
        if (categoryManager != null) {
            List<String> localizedCategoryList;
            if (categoryManager.hasLocalizedMap()) {
                localizedCategoryList = categoryManager.getLocalizedCategoryList();
            } else {
                localizedCategoryList = categoryManager.getCategoryList();
            }
            // The "all" entry at index 0 shifts real categories to index 1 onward; doSearch relies
            // on the category manager returning no key for this label.
            localizedCategoryList.add(0, getString(R.string.advanced_search_all));
            categorySelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                    this,
                    getString(R.string.advanced_search_category),
                    localizedCategoryList,
                    true));
        }

        List<String> conditionList = new ArrayList<>();
        conditionList.add(getString(R.string.advanced_search_all));

        // List order follows CONDITION_LIST, so doSearch can map position p back to
        // CONDITION_LIST.get(p - 1).
        for (Condition condition : Constants.CONDITION_LIST) {
            conditionList.add(getString(condition.getName()));
        }
        conditionSelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                this,
                getString(R.string.advanced_search_condition),
                conditionList));

        List<String> distanceList = new ArrayList<>(distanceMap.values());
        distanceList.add(0, getString(R.string.advanced_search_distance_all));
        distanceSelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                this,
                getString(R.string.advanced_search_distance),
                distanceList));

        // Holds a single placeholder until onPriceSelected swaps in a two-item adapter showing the
        // chosen range.
        List<String> priceList = new ArrayList<>();
        priceList.add(getString(R.string.advanced_search_price_range));
        priceSelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                this,
                getString(R.string.advanced_search_price_range),
                priceList));
        // The touch listener opens PriceRangeDialog instead of the dropdown, because onTouch
        // consumes every event.
        priceSelect.setOnTouchListener(this);

        // With showDescription false and an empty hint, position 0 shows an empty title in the
        // collapsed view, while other positions show their own label.
        sortingSelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                this,
                "",
                new ArrayList<>(sortingTypeMap.values()),
                false));

        populateMarketplace();

        setFieldsData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002 is the request code used when launching JoinMarketplaceActivity; the row is
        // refreshed whatever the result code, since the user may have joined.
        if (requestCode == 1002)
            populateMarketplace();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_button) {
            doSearch();
        } else if (v.getId() == R.id.join_marketplace) {
            Intent joinMarketplaceIntent = new Intent(this, JoinMarketplaceActivity.class);
            startActivityForResult(joinMarketplaceIntent, 1002);
        } else if (v.getId() == R.id.tvReset) {
            // The extra must go before setAdapters, otherwise setFieldsData would restore the old
            // filter. The checkbox and price bounds are cleared by hand because setAdapters does
            // not reset them.
            clearArguments();
            schoolCheckbox.setChecked(false);
            setAdapters();
            selectedPriceMin = -1;
            selectedPriceMax = -1;
        }
    }

    private void clearArguments() {
        if (getIntent() != null && getIntent().hasExtra(AdvancedSearchActivity.BUNDLE_KEY_FILTER)) {
            getIntent().removeExtra(AdvancedSearchActivity.BUNDLE_KEY_FILTER);
        }
    }

    private void populateMarketplace() {
        // With a connected marketplace, the row shows its logo (only when a resource id above 0
        // exists), its title and the checkbox. Otherwise it shows the join prompt and arrow, and
        // the click handler opens the join screen.
        if (marketPlacesManager.hasMarketplaces()) {
            Marketplace school = marketPlacesManager.getConnectedMarketplace();
            int schoolImageRes = Marketplace.getSchoolLogo(school.getMarketplaceID());

            if (schoolImageRes > 0) {
                schoolLogo.setImageResource(schoolImageRes);
                schoolLogo.setVisibility(View.VISIBLE);
            } else {
                schoolLogo.setVisibility(View.GONE);
            }
            schoolName.setText(school.getLocalizedTitle());
            schoolArrow.setVisibility(View.GONE);
            schoolCheckbox.setVisibility(View.VISIBLE);


        } else {
            schoolLogo.setVisibility(View.GONE);
            schoolName.setText(R.string.settings_join_marketplace);
            schoolArrow.setVisibility(View.VISIBLE);
            schoolCheckbox.setVisibility(View.GONE);
        }
    }

    /**
     * Restores controls from the incoming filter. Nothing is applied unless the filter's modifiers
     * contain a "search" entry, including the sort order, which is stored on the filter itself.
     */
    private void setFieldsData() {
        if (getIntent() != null && getIntent().hasExtra(AdvancedSearchActivity.BUNDLE_KEY_FILTER)) {
            ItemsFilter filter = (ItemsFilter) getIntent().getSerializableExtra(AdvancedSearchActivity.BUNDLE_KEY_FILTER);
            if (filter.getModifiers().containsKey("search")) {
                Search s = (Search) filter.getModifiers().get("search");
                if (s.getMarketplace() != null && s.getMarketplace().size() > 0) {
                    schoolCheckbox.setChecked(true);
                }

                // Sort positions mirror obtainFilter: price ascending is 1, descending is 2,
                // recent is 3, nearest is 4 and popular is 5. Any other type leaves position 0.
                if ((filter.getType().equals("price") && filter.getModifiers() != null)
                        && filter.getModifiers().containsKey("sortOrder")) {
                    if (filter.getModifiers().get("sortOrder").equals("ascending"))
                        sortingSelect.setSelection(1);
                    else if (filter.getModifiers().get("sortOrder").equals("descending"))
                        sortingSelect.setSelection(2);

                } else if (filter.getType().equals("recent")) {
                    sortingSelect.setSelection(3);
                } else if (filter.getType().equals("nearest")) {
                    sortingSelect.setSelection(4);
                } else if (filter.getType().equals("popular")) {
                    sortingSelect.setSelection(5);
                }

                // Amounts are truncated to int, and a missing bound keeps its current value.
                // Example: min 10 with no max gives the label "10 - ...".
                if (s.getPriceRange() != null) {
                    if (s.getPriceRange().getMax() != null)
                        selectedPriceMax = s.getPriceRange().getMax().getAmount().intValue();
                    if (s.getPriceRange().getMin() != null)
                        selectedPriceMin = s.getPriceRange().getMin().getAmount().intValue();
                    onPriceSelected(selectedPriceMin, selectedPriceMax);
                }

                // Only distances that exactly match a map key are restored. The +1 skips the "all"
                // entry, so 5000 at key index 3 selects position 4.
                if (s.getMaxDistance() > 0 && distanceMap.containsKey((int) s.getMaxDistance())) {
                    distanceSelect.setSelection(new ArrayList<>(distanceMap.keySet()).indexOf((int) s.getMaxDistance()) + 1);
                }

                // Only the first condition is used, and it is mapped to fixed positions 1 to 3
                // rather than looked up in CONDITION_LIST.
                if (s.getCondition() != null && s.getCondition().size() > 0) {
                    if (s.getCondition().get(0).equals("new"))
                        conditionSelect.setSelection(1);
                    else if (s.getCondition().get(0).equals("asnew"))
                        conditionSelect.setSelection(2);
                    else if (s.getCondition().get(0).equals("used"))
                        conditionSelect.setSelection(3);
                }

                // Filter categories are keys; each is converted to its display label and matched
                // against the adapter's items, which include "all" at index 0.
                if (s.getCategory() != null && s.getCategory().size() > 0 && categoryManager != null) {
                    List<String> selectCategories = new ArrayList<>();
                    for (int i = 0; i < categorySelect.getAdapter().getCount(); i++) {
                        selectCategories.add((String) categorySelect.getAdapter().getItem(i));
                    }

                    // Select the first category of the filter that is present in the spinner
                    for (String category : s.getCategory()) {
                        String value = categoryManager.getCategoryByKey(category);
                        if (!TextUtils.isEmpty(value) && selectCategories.contains(value)) {
                            categorySelect.setSelection(selectCategories.indexOf(value));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the selected criteria into a Search object. isEmpty is cleared only by category,
     * condition, distance, price or marketplace; the sort choice and location do not clear it.
     */
    private void doSearch() {
        boolean isEmpty = true;
        Search search = new Search();
        final List<String> categoryList = new ArrayList<>();
        if (categorySelect.getSelectedItem() != null && !TextUtils.isEmpty((String) categorySelect.getSelectedItem())) {
            // The display label is mapped back to a category key; if the manager returns an empty
            // key, no category is sent.
            String value = categoryManager.getCategoryKeyByValue((String) categorySelect.getSelectedItem());
            if (!TextUtils.isEmpty(value))
                categoryList.add(value);
        }

        if (categoryList.size() > 0) {
            search.setCategory(categoryList);
            isEmpty = false;
        }

        if (conditionSelect.getSelectedItemPosition() > 0) {
            // Position p > 0 selects CONDITION_LIST entry p - 1, sent as a one-element list of its
            // value.
            search.setCondition(Arrays.asList(Constants.CONDITION_LIST.get(conditionSelect.getSelectedItemPosition() - 1).getValue()));
            isEmpty = false;
        }

        if (distanceSelect.getSelectedItemPosition() > 0) {
            // Example: position 4 gives key index 3, so the maximum distance is 5000.
            search.setMaxDistance(new ArrayList<>(distanceMap.keySet()).get(distanceSelect.getSelectedItemPosition() - 1));
            isEmpty = false;
        }

        // Each bound is sent only if set, priced in the user's currency code, so a one-sided range
        // such as "... - 200" carries only a max.
        if (selectedPriceMax != -1 || selectedPriceMin != -1) {
            PriceRange priceRange = new PriceRange();
            String currency = Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE);
            if (selectedPriceMax != -1)
                priceRange.setMax(Price.obtain(currency, new BigDecimal(selectedPriceMax)));
            if (selectedPriceMin != -1)
                priceRange.setMin(Price.obtain(currency, new BigDecimal(selectedPriceMin)));
            search.setPriceRange(priceRange);
            isEmpty = false;
        }

        // The marketplace filter applies only when one is connected and the checkbox is ticked.
        if (marketPlacesManager.hasMarketplaces() && schoolCheckbox.isChecked()) {
            search.setMarketplace(Arrays.asList(marketPlacesManager.getConnectedMarketplace().getMarketplaceID()));
            isEmpty = false;
        }
        // The current location is attached when the provider has one, so results such as nearest
        // sorting can use it.
        Location location = LocationProvider.getInstance(getApplicationContext()).getCurrentLocation();
        if (location != null)
            search.setLocation(com.obvafen.client.model.Location.createFrom(location));

        ItemsFilter filter = obtainFilter();
        filter.addModifier("search", search);

        Bundle b = new Bundle();
        b.putSerializable("bundle_key_custom_filter", filter);
        Intent intent = new Intent();
        intent.putExtras(b);
        // With no criteria, a null intent is returned with RESULT_OK, so the caller receives no
        // filter at all.
        if (isEmpty)
            intent = null;
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Maps the sort spinner position to the filter type; position 0 and any unexpected position
     * fall to "itemsearch".
     */
    private ItemsFilter obtainFilter() {
        ItemsFilter filter = new ItemsFilter();

        switch (sortingSelect.getSelectedItemPosition()) {
            case 1:
                filter.setType("price");
                filter.addModifier("sortOrder", "ascending");

                break;
            case 2:
                filter.setType("price");
                filter.addModifier("sortOrder", "descending");

                break;
            case 3:
                filter.setType("recent");

                break;
            case 4:
                filter.setType("nearest");
                break;
            case 5:
                filter.setType("popular");
                break;
            default:
                filter.setType("itemsearch");
                break;
        }

        return filter;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Opening only on ACTION_UP avoids one dialog per touch event. The dialog is seeded with
        // the current bounds, where -1 means unset.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PriceRangeDialog dialog = new PriceRangeDialog();
            dialog.setListener(this);
            dialog.setPrice(selectedPriceMin, selectedPriceMax);
            dialog.show(getSupportFragmentManager(), PriceRangeDialog.class.getName());
        }
        // Returning true for every event keeps the spinner from opening its own dropdown.
        return true;
    }

    /**
     * Called by the dialog and by setFieldsData; it stores both bounds and refreshes the price
     * spinner's label.
     */
    @Override
    public void onPriceSelected(int min, int max) {
        selectedPriceMin = min;
        selectedPriceMax = max;
        if (min == -1 && max == -1) {
            // Position 0 shows only the hint, whether the adapter is the placeholder one or an
            // earlier two-item one.
            priceSelect.setSelection(0);
        } else {
            // An unset side is shown as "...". Example: min -1 and max 200 give "... - 200".
            String priceString = (min > -1 ? String.valueOf(min) : "...") + " - ";
            priceString += max > -1 ? String.valueOf(max) : "...";

            List<String> priceList = new ArrayList<>();
            // The empty first item occupies position 0, so selecting position 1 makes getView show
            // the hint with the range beside it.
            priceList.add("");
            priceList.add(priceString);
            priceSelect.setAdapter(new AdvancedSearchSpinnerAdapter(
                    this,
                    getString(R.string.advanced_search_price_range),
                    priceList));
            priceSelect.setSelection(1);
        }
    }


    /**
     * Spinner adapter with two collapsed layouts. With showDescription, the title is the hint (or
     * firstItem) and the selected text is the item for positions above 0. Without it, the title is
     * the item itself, except the hint at position 0. It also keeps a list of selected item
     * strings.
     */
    private class AdvancedSearchSpinnerAdapter extends ArrayAdapter<String>
            implements CompoundButton.OnCheckedChangeListener {
        private List<String> selectedItems;
        private String hint;
        private boolean showDescription;
        /**
         * When set through the third constructor, this replaces the hint as the collapsed title.
         */
        private String firstItem;

        public AdvancedSearchSpinnerAdapter(Context context, String hint, List<String> objects) {
            super(context, R.layout.item_list_item_spinner, objects);
            this.hint = hint;
            this.showDescription = true;
        }

        public AdvancedSearchSpinnerAdapter(Context context, String hint, List<String> objects, boolean showDescription) {
            super(context, R.layout.item_list_item_spinner, objects);
            this.hint = hint;
            this.showDescription = showDescription;
        }

        public AdvancedSearchSpinnerAdapter(Context context, String hint, String firstItem, List<String> objects) {
            super(context, R.layout.item_list_item_spinner, objects);
            this.hint = hint;
            this.firstItem = firstItem;
            this.showDescription = true;
        }

        public List<String> getSelectedItems() {
            return selectedItems;
        }

        /**
         * The list is created lazily, so getSelectedItems returns null until something has been
         * added.
         */
        public void addSelection(String item) {
            if (selectedItems == null)
                selectedItems = new ArrayList<>();
            selectedItems.add(item);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView, so every
                // field is reset below on each call.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_advanced_search_spinner, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.text);
            TextView selected = (TextView) convertView.findViewById(R.id.selected);
            if (showDescription) {
                title.setText(firstItem == null ? hint : firstItem);
                // Example: position 3 in the condition spinner shows the "condition" hint with the
                // third condition's label beside it.
                selected.setText(position > 0 ? getItem(position) : "");
            } else {
                title.setText(position == 0 ? hint : getItem(position));
                selected.setText("");
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Dropdown rows always show the plain item text, including the "all" or empty
                // entry at position 0.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_advanced_search_dropdown_spinner, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.text);
            title.setText(getItem(position));
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // The checkbox carries its item string as a tag under R.id.view_metas; a missing tag
            // clears all selections instead.
            String item = (String) v.getTag(R.id.view_metas);
            if (item == null) {
                clearSelection();
            } else {
                if (selectedItems == null)
                    selectedItems = new ArrayList<>();
                if (isChecked) {
                    selectedItems.add(item);
                } else {
                    // remove drops only the first equal entry, so an item added twice stays
                    // selected once.
                    selectedItems.remove(item);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Safe to call before any selection; it still notifies so views redraw.
         */
        public void clearSelection() {
            if (selectedItems != null)
                selectedItems.clear();
            notifyDataSetChanged();
        }
    }
}
