/*
 * Runs a step-by-step sell-listing wizard in which each step is a fragment, and all steps share
 * one Bundle that goes back to the caller as the result. openSellItemDetails copies an Item's
 * fields into that Bundle and starts the activity for a result. onCreate reads the Bundle back and
 * pushes the first page. Each Next press asks the current page, through
 * NextPageListener.canGoNext, to accept the step and write into the Bundle. It then works out
 * which pages apply from the chosen category and subcategory before pushing the next page. finish
 * always returns RESULT_OK with the Bundle, whether reached from the last page or by backing out
 * of the first.
 */
package com.obvafen.client.activity.sell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.fragment.sell.BrandSelectFragment;
import com.obvafen.client.fragment.sell.CategorySelectFragment;
import com.obvafen.client.fragment.sell.ColorSelectFragment;
import com.obvafen.client.fragment.sell.ConditionFragment;
import com.obvafen.client.fragment.sell.DeliveryOptionsSelectFragment;
import com.obvafen.client.fragment.sell.ItemInfoFragment;
import com.obvafen.client.fragment.sell.PriceFragment;
import com.obvafen.client.fragment.sell.SizeSelectFragment;
import com.obvafen.client.fragment.sell.SubcategorySelectFragment;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.tool.CategoryManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SellItemDetailsActivity extends AbstractLoadingActivity implements View.OnClickListener {
    /**
     * Insertion order is the page order. A put on an existing key keeps its position, so
     * updatePages only switches pages on or off. The map is static, so onCreate switches every
     * page back on for each new instance.
     */
    private static final Map<String, Boolean> FRAGMENT_MAP = new LinkedHashMap<>();
    /**
     * Intent extra under which the shared Bundle is passed in and handed back in the result.
     */
    public static final String BUNDLE_KEY_DATA = "data";
    /**
     * Optional extra naming a page fragment class; getActualFragmentList drops every page before
     * it.
     */
    public static final String BUNDLE_KEY_INITIAL_PAGE = "page";
    /**
     * Stored inside the data Bundle rather than as its own extra; true hides the Next button, so
     * pages can only be left with Back.
     */
    public static final String BUNDLE_KEY_READ_ONLY = "is_readonly";

    /**
     * Request code for startActivityForResult; callers match it in onActivityResult to read the
     * returned Bundle.
     */
    public static final int REQUEST_CODE_OBTAIN_DATA = 3409;

    /**
     * Shared by all pages. getData and canGoNext create an empty one when none came with the
     * Intent, so pages never receive null from them.
     */
    private Bundle data;
    private String startPage;
    private boolean isReadOnly;

    /**
     * Keys under which Item fields are stored in the shared Bundle; updatePages reads CATEGORY and
     * SUBCATEGORY to decide which pages are shown.
     */
    public static final class KEY {
        public static final String CATEGORY = "category";
        public static final String SUBCATEGORY = "subcategory";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_DESCRIPTION = "item_description";
        public static final String CONDITION = "condition";
        public static final String BRAND = "brand";
        public static final String HAS_SHIPPING = "has_shipping";
        public static final String HAS_MEET_UP = "has_meet_up";
        public static final String LOCATION = "location";
        public static final String ADDRESS = "address";
        public static final String SIZE_VALUE = "sizes_value";
        public static final String STYLE = "style";

        public static final String ITEM_HASHTAGS = "item_hashtags";
        public static final String COLORS = "colors";
        public static final String SIZES = "sizes";
        public static final String SELLING_COST = "selling_cost";
        public static final String RETAIL_COST = "retail_cost";
        public static final String SHIPPING_COST = "shipping_cost";
        public static final String SHIPPING_CHECKED_DEFAULT = "shipping_checked_default";
        public static final String MEET_UP_CHECKED_DEFAULT = "meet_up_checked_default";
    }

    static {
        FRAGMENT_MAP.put(ItemInfoFragment.class.getName(), true);
        FRAGMENT_MAP.put(CategorySelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(SubcategorySelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(BrandSelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(SizeSelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(ColorSelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(ConditionFragment.class.getName(), true);
        FRAGMENT_MAP.put(DeliveryOptionsSelectFragment.class.getName(), true);
        FRAGMENT_MAP.put(PriceFragment.class.getName(), true);
    }

    /**
     * Same as the full overload with shipping checked by default.
     */
    public static final void openSellItemDetails(Activity activity, Item item, String page, boolean showMeetupCheckedDefault, boolean isReadOnly) {
        openSellItemDetails(activity, item, page, showMeetupCheckedDefault, true, isReadOnly);
    }
    /**
     * Does nothing when activity is null. With a null item the Bundle holds only the three flags,
     * so every page starts empty. Missing hashtag, color and size lists become empty lists, and a
     * missing price is stored as the string "-1.0".
     */
    public static final void openSellItemDetails(Activity activity, Item item, String page, boolean showMeetupCheckedDefault, boolean showShippingCheckedDefault, boolean isReadOnly) {
        if(activity != null) {
            Intent intent = new Intent(activity, SellItemDetailsActivity.class);

            Bundle data = new Bundle();
            data.putBoolean(KEY.SHIPPING_CHECKED_DEFAULT, showShippingCheckedDefault);
            data.putBoolean(KEY.MEET_UP_CHECKED_DEFAULT, showMeetupCheckedDefault);
            data.putBoolean(BUNDLE_KEY_READ_ONLY, isReadOnly);
            if(item != null) {
                data.putString(KEY.ITEM_NAME, item.getName());
                data.putString(KEY.ITEM_DESCRIPTION, item.getDescription());
                data.putString(KEY.CATEGORY, item.getCategory());
                data.putString(KEY.SUBCATEGORY, item.getSubcategory());
                data.putString(KEY.STYLE, item.getStyle());
                data.putString(KEY.CONDITION, item.getCondition());
                data.putString(KEY.BRAND, item.getBrand());
                data.putBoolean(KEY.HAS_MEET_UP, item.isMeetup());
                data.putBoolean(KEY.HAS_SHIPPING, item.isWithShipping());
                data.putString(KEY.SHIPPING_COST, item.getShippingCost().toString());
                data.putSerializable(KEY.LOCATION, item.getLocation());
                data.putStringArrayList(KEY.ITEM_HASHTAGS, item.getHashtags() == null ? new ArrayList<String>() : new ArrayList<>(item.getHashtags()));
                data.putStringArrayList(KEY.COLORS, item.getColors() == null ? new ArrayList<String>() : new ArrayList<>(item.getColors()));
                data.putStringArrayList(KEY.SIZES, item.getSizes() == null ? new ArrayList<String>() : new ArrayList<>(item.getSizeIds()));
                data.putString(KEY.SELLING_COST, item.getPrice() != null ? item.getPrice().getAmount().toString() : "-1.0");
                data.putString(KEY.RETAIL_COST, item.getRetailPrice() != null ? item.getRetailPrice().getAmount().toString() : "-1.0");
            }
            intent.putExtra(BUNDLE_KEY_DATA, data);

            // An empty page is not sent, so startPage stays null and the full page list is used.
            if(!TextUtils.isEmpty(page)) intent.putExtra(BUNDLE_KEY_INITIAL_PAGE, page);
            activity.startActivityForResult(intent, REQUEST_CODE_OBTAIN_DATA);
        }
    }

    /**
     * Implemented by page fragments. A page that does not implement it can never advance, because
     * canGoNext then returns false, and it never blocks Back.
     */
    public interface NextPageListener {
        boolean shouldOverrideBackButton();
        boolean canGoNext(Bundle data);
    }

    /**
     * Set when a page is popped and never cleared here; pages can read it through isDidGoBack to
     * tell a return visit from a first one.
     */
    private boolean didGoBack;
    public Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sell_item_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needed because FRAGMENT_MAP is static, so an earlier instance may have left some pages
        // switched off.
        for(Map.Entry<String, Boolean> entry : FRAGMENT_MAP.entrySet()) {
            entry.setValue(true);
        }

        if(getIntent() != null) {
            startPage = getIntent().getStringExtra(BUNDLE_KEY_INITIAL_PAGE);
            data = getIntent().getBundleExtra(BUNDLE_KEY_DATA);
            if(data != null) {
                isReadOnly = data.getBoolean(BUNDLE_KEY_READ_ONLY, false);
            }
        }

        // In read-only mode the button is hidden and gets no listener, so goNext is never reached
        // from the UI.
        nextButton = (Button)findViewById(R.id.next_button);
        if(!isReadOnly) {
            nextButton.setOnClickListener(this);
        } else {
            nextButton.setVisibility(View.GONE);
        }
        // Page 0 of the actual list, which is startPage itself when startPage is found in it. A
        // restored stack keeps its pages.
        if (isFragmentStackEmpty()) {
            goToPage(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {  //handle Action Bar home close
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A page can swallow Back by returning true from shouldOverrideBackButton.
        if(canGoBack()) {
            if (getFragmentStackSize() > 1) {
                didGoBack = true;
                popFragmentFromStack();
                // Example: with 7 active pages, the last push set the label to Done; popping back
                // to 6 pages on the stack turns it into Next again.
                if (getFragmentStackSize() <= getActualFragmentList().size() - 1) {
                    nextButton.setText(R.string.list_item_next);
                }
            } else {
                // Backing out of the first page still goes through finish, so the caller gets the
                // Bundle as edited so far with RESULT_OK.
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // The result carries data as it is; it stays null if no Bundle came in and neither getData
        // nor canGoNext created one.
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_KEY_DATA, data);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.next_button) {
            goNext();
        }
    }

    public boolean isDidGoBack() {
        return didGoBack;
    }

    public Bundle getData() {
        if(data == null) {
            data = new Bundle();
        }
        return data;
    }

    /**
     * Each page is pushed once, so the stack size is also the index of the next page. Example: 3
     * pages on the stack and 3 active pages means finish; with 5 active pages, index 3 is pushed.
     */
    public void goNext() {
        if(canGoNext()) {
            // Must run before the list is read, because the page just accepted may have set the
            // category or subcategory.
            updatePages();
            int page = getFragmentStackSize();

            List<String> fragmentList = getActualFragmentList();
            if(fragmentList.size() <= page) {
                finish();
            } else {
                goToPage(page);
                if(getFragmentStackSize() >= fragmentList.size()) {
                    nextButton.setText(R.string.list_item_done);
                }
            }
        }
    }

    /**
     * The subcategory page is shown only when the stored category is known and has subcategories;
     * without a category key its flag is left unchanged. The size and color pages stay off until
     * both keys are present, and then follow the subcategory's isShowSize and isShowColor. An
     * unknown category or subcategory turns them off.
     */
    private void updatePages() {
        if(data != null && data.containsKey(KEY.CATEGORY)) {
            Category category = CategoryManager.getInstance(this).getRawCategoryByKey(data.getString(KEY.CATEGORY));
            FRAGMENT_MAP.put(SubcategorySelectFragment.class.getName(), category != null && category.hasSubcategories());
        }

        if(data != null && data.containsKey(KEY.CATEGORY) && data.containsKey(KEY.SUBCATEGORY)) {
            Category category = CategoryManager.getInstance(this).getRawCategoryByKey(data.getString(KEY.CATEGORY));
            Subcategory subcategory = category == null ? null : category.getSubcategoryBy(data.getString(KEY.SUBCATEGORY));
            FRAGMENT_MAP.put(SizeSelectFragment.class.getName(), subcategory != null && subcategory.isShowSize());
            FRAGMENT_MAP.put(ColorSelectFragment.class.getName(), subcategory != null && subcategory.isShowColor());
        } else {
            FRAGMENT_MAP.put(SizeSelectFragment.class.getName(), false);
            FRAGMENT_MAP.put(ColorSelectFragment.class.getName(), false);
        }
    }

    /**
     * Keeps the enabled pages in map order. If startPage is found past index 0, the list starts
     * there. Example: with every page on and startPage set to BrandSelectFragment, the list is
     * Brand through Price, 6 pages, and index 0 is Brand.
     */
    private List<String> getActualFragmentList() {
        List<String> result = new ArrayList<>();
        for(Map.Entry<String, Boolean> pair : FRAGMENT_MAP.entrySet()) {
            if(pair.getValue()) result.add(pair.getKey());
        }
        if(!TextUtils.isEmpty(startPage) && result.indexOf(startPage) > 0) {
            result = result.subList(result.indexOf(startPage), result.size());
        }
        return result;
    }

    /**
     * The class name doubles as the stack tag. Index 0 is always valid, since updatePages never
     * switches off the item info, category, brand, condition, delivery or price pages.
     */
    private void goToPage(int page) {
        List<String> fragmentList = getActualFragmentList();
        pushFragmentToStack(Fragment.instantiate(this, fragmentList.get(page)), null, fragmentList.get(page));
    }

    /**
     * The page receives the shared Bundle, so this check is also where it writes its input.
     */
    private boolean canGoNext() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if(fragment != null && fragment instanceof NextPageListener) {
            if(data == null) data = new Bundle();
            result = ((NextPageListener) fragment).canGoNext(data);
        }
        return result;
    }

    /**
     * Back is allowed unless an attached listener page asks to override it.
     */
    private boolean canGoBack() {
        Fragment fragment = getCurrentFragment();
        return fragment == null || !fragment.isAdded() || !(fragment instanceof NextPageListener) || !((NextPageListener) fragment).shouldOverrideBackButton();
    }

    @Override
    protected int getFragmentContentViewId() {
        return R.id.content;
    }
}
