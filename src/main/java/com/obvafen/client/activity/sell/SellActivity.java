/*
 * Runs the screen that edits, relists or finishes an item listing. It fills a shared item from an
 * intent extra or a web-service fetch, shows its fields in a sectioned selectable list plus two
 * price fields, and opens SellItemDetailsActivity for each list row; results that carry a "data"
 * bundle are merged back through updateItem. Photos go through a popup, an Ask permission request,
 * the camera or a picker, a Glide decode, a JPEG rewrite of a temp file and an upload, after which
 * each local path in the item is swapped for the returned URL. The sell button validates the item,
 * copies the prices and then relists or updates it. Callbacks share item, requestImageViewId and
 * the two image maps.
 */
package com.obvafen.client.activity.sell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.commonsware.cwac.cam2.CameraActivity;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.fragment.dialog.QuickSellDialog;
import com.obvafen.client.fragment.sell.BrandSelectFragment;
import com.obvafen.client.fragment.sell.CategorySelectFragment;
import com.obvafen.client.fragment.sell.ColorSelectFragment;
import com.obvafen.client.fragment.sell.ConditionFragment;
import com.obvafen.client.fragment.sell.DeliveryOptionsSelectFragment;
import com.obvafen.client.fragment.sell.ItemInfoFragment;
import com.obvafen.client.fragment.sell.SizeSelectFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.Constants;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.BitmapUtils;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.InputFilterMinMax;
import com.obvafen.client.tool.PictureChooser;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.ImagePlaceholderView;
import com.obvafen.client.view.StaticSelectableListView;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGrantedAll;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, image-placeholder, list-row and selling-price text listener, so
 * every UI callback runs on this one instance and reads and writes the same fields.
 */
public class SellActivity extends AbstractLoadingActivity implements View.OnClickListener, ImagePlaceholderView.ImagePlaceholderViewCallback,
        StaticSelectableListView.StaticSelectableListViewListener, TextWatcher {
    public static final String BUNDLE_KEY_TEMP_IMAGE_URI = "bundle_key_temp_image_uri";
    /**
     * Key under which onActivityResult wraps the picker's result intent in a Bundle, so loadImage
     * can resolve the chosen image from it.
     */
    public static final String BUNDLE_KEY_PICTURE_DATA = "bundle_key_picture_data";
    /**
     * Item id extra. When no BUNDLE_KEY_EDIT_ITEM extra is present, onCreate uses this id to fetch
     * the item from the web service.
     */
    public static final String BUNDLE_KEY_ITEM_ID = "bundle_key_item_id";
    /**
     * Serialized Item extra. Its presence alone puts the screen in edit mode, as checked by
     * isEditingOldItem, and decides the success branch in uploadImagesAndEditItem.
     */
    public static final String BUNDLE_KEY_EDIT_ITEM = "bundle_key_edit_item";
    /**
     * Boolean extra that is read only in the fetch-by-id path, where a missing value counts as
     * true.
     */
    public static final String BUNDLE_KEY_SHOW_IMPROVE_DIALOG = "bundle_key_show_dialog";
    /**
     * Serialized Item extra that marks relist mode. In that mode images are uploaded one at a time
     * before relistItem is called.
     */
    public static final String BUNDLE_KEY_RELIST_ITEM = "bundle_key_relist_item";
    public static final int REQUEST_CODE_RELIST_ITEM = 13303;
    /**
     * Result extra that carries the item id returned by a successful relist.
     */
    public static final String OUT_INTENT_PARAM_ITEM_ID = "OUT_INTENT_PARAM_ITEM_ID";

    /**
     * Passed to SellItemDetailsActivity each time it is opened. It starts true, prepareItemEdit
     * sets it to false once a loaded item is shown, and each details result overwrites it from
     * "meet_up_checked_default".
     */
    private boolean showMeetupCheckedDefault = true;
    /**
     * Request codes for the camera and picker launches. Both count as image results when
     * RESULT_OK, but a cancellation deletes the temp file only for IMAGE_PICK_CODE.
     */
    private static final int IMAGE_CAPTURE_CODE = 1;
    private static final int IMAGE_PICK_CODE = 2;
    public static final int REQUEST_CODE_EDIT_ITEM = 13302;
    /**
     * Result code set by openDiscovery, together with category and subcategory filter extras.
     */
    public static final int RESULT_OPEN_DISCOVERY = 110;
    /**
     * The listing being edited, shared by every callback. It is null until it is loaded or until
     * verifyPrices, loadImage or updateItem creates an empty one.
     */
    private Item item;
    /**
     * Temp file created in allGranted for the camera or picker to write into. loadImage later
     * overwrites it with the compressed JPEG that gets uploaded.
     */
    private Uri tempOutputFileUri;
    private StaticSelectableListView productDetailsListView;
    /**
     * Id of the placeholder that the current image is meant for. selectImage and the loop in
     * prepareItemEdit set it. loadImage's async callback, showImage and appendToItemAtPosition
     * read whatever value it holds when they run.
     */
    private int requestImageViewId;
    private EditText sellingPriceEditView;
    private EditText retailPriceEditView;
    private TextView sellingPriceCurrencyView;
    private TextView retailPriceCurrencyView;
    private View meetupMethodView;
    private TextView deliveryOptionsView;
    private View shippingMethodView;
    /**
     * Set when an image result or a details result is applied. While it is true, back and Up ask
     * for confirmation before finishing.
     */
    private boolean userMadeChanges;
    /**
     * Menu id chosen in the image popup. allGranted reads it to choose between camera and picker,
     * then resets it to 0.
     */
    private int lastPressesMenuItem;
    /**
     * Sizes display text taken from the details result. updateSizes prefers it over
     * item.sizesAsString.
     */
    private String sizesAsString;
    /**
     * Slot indexes, 0 to 4, recorded by saveDeletedItemPosition when images are removed.
     * appendToItemAtPosition uses them to insert a new image at its slot position rather than
     * append it.
     */
    private List<Integer> lastDeletedImageIndexes = new ArrayList<Integer>();

    /**
     * Maps a placeholder view id to the local image URI it shows. showImage fills it and
     * onImageRemoved deletes the matching entry.
     */
    private Map<Integer, Uri> imageViewIdPathMap = new HashMap<Integer, Uri>();
    /**
     * Maps a local image URI to its uploaded URL, so onImageRemoved can also drop the URL that
     * replaced the local path in the item's image list.
     */
    private Map<Uri, String> uploadedImagesMap = new HashMap<Uri, String>();

    /**
     * Starts this screen for REQUEST_CODE_EDIT_ITEM with only an id, so onCreate fetches the item
     * itself. A null or empty id starts nothing.
     */
    public static void editItemWithId(Activity activity, String id, boolean showImproveDialog) {
        if (!TextUtils.isEmpty(id)) {
            Intent intent = new Intent(activity, SellActivity.class);
            intent.putExtra(BUNDLE_KEY_ITEM_ID, id);
            intent.putExtra(BUNDLE_KEY_SHOW_IMPROVE_DIALOG, showImproveDialog);
            activity.startActivityForResult(intent, REQUEST_CODE_EDIT_ITEM);
        }
    }

    /**
     * Wires up the views, then picks one of three start modes: an Item passed as
     * BUNDLE_KEY_EDIT_ITEM, an id to fetch, or an Item to relist. If none of these extras is
     * present, initialize is not called here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell);



        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.list_item_edit_title);
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_edit_item);

        TextView sellingPriceTextView = (TextView) findViewById(R.id.selling_price_description);
        // The description text is parsed as HTML and is clickable; onClick opens the "selling"
        // help screen for it.
        sellingPriceTextView.setText(Html.fromHtml(getString(R.string.list_item_selling_price_description)));
        sellingPriceTextView.setOnClickListener(this);
        productDetailsListView = (StaticSelectableListView) findViewById(R.id.item_details_list);
        productDetailsListView.setOnListItemSelectedListener(this);
        shippingMethodView = findViewById(R.id.iv_shipping);
        meetupMethodView = findViewById(R.id.iv_meetup);

        retailPriceCurrencyView = (TextView) findViewById(R.id.retail_price_currency);
        sellingPriceCurrencyView = (TextView) findViewById(R.id.sellig_price_currency);
        deliveryOptionsView = (TextView) findViewById(R.id.delivery_options_text);
        retailPriceEditView = (EditText) findViewById(R.id.retail_price);
        sellingPriceEditView = (EditText) findViewById(R.id.selling_price);
        // Both price fields get an InputFilterMinMax bounded by zero and 999999999, the bound
        // built from an int.
        retailPriceEditView.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(999999999))});
        sellingPriceEditView.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(999999999))});

        // Only the selling price is watched. onTextChanged detaches the watcher on the first
        // change, so the price analytics event is sent once per activity instance.
        sellingPriceEditView.addTextChangedListener(this);


        findViewById(R.id.photo_tips_questionmark).setOnClickListener(this);
        findViewById(R.id.delivery_options_container).setOnClickListener(this);
        findViewById(R.id.sell_button).setOnClickListener(this);
        // Registers this activity as click listener and callback on every ImagePlaceholderView
        // found at any depth in the container.
        setupImagesClickListener((ViewGroup) findViewById(R.id.image_holders_container));

        // Edit mode wins when both an edit item and an id are passed, because this check runs
        // first.
        if (isEditingOldItem()) {
            item = (Item) getIntent().getSerializableExtra(SellActivity.BUNDLE_KEY_EDIT_ITEM);

            // initialize must run before prepareItemEdit, because updateFields looks up the list
            // rows by key in productDetailsListView.
            initialize();

            prepareItemEdit();
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra(BUNDLE_KEY_ITEM_ID))) {
            // The loader covers the screen until the fetch returns. On an exception showError
            // takes over; a null result only hides the loader and leaves the form without its list
            // sections.
            setLoading(true, true, getString(R.string.loadingview_loading));
            WebService.getInstance(this).getItemV3(getIntent().getStringExtra(BUNDLE_KEY_ITEM_ID), true,
                    new DataRequestCallback<Item>() {
                        @Override
                        public void onWebServiceException(Exception e) {
                            showError(getString(R.string.item_details_edit_error), true, null);
                        }

                        @Override
                        public void onWebServiceResult(final Item result) {
                            setLoading(false);

                            if (result != null) {
                                item = result;
                                initialize();
                                prepareItemEdit();
                            }
                        }
                    });
            // The dialog opens right away, alongside the fetch, unless the extra is explicitly
            // false.
            if (getIntent().getBooleanExtra(BUNDLE_KEY_SHOW_IMPROVE_DIALOG, true)) {
                QuickSellDialog.showDialog(this, getIntent().getStringExtra(BUNDLE_KEY_ITEM_ID));
            }
        } else {
            if (getIntent().hasExtra(BUNDLE_KEY_RELIST_ITEM)) {

                item = (Item) getIntent().getSerializableExtra(SellActivity.BUNDLE_KEY_RELIST_ITEM);
                initialize();

                prepareItemEdit();
                // Set after prepareItemEdit, so the relist title replaces the edit title set at
                // the top of onCreate.
                setTitle(R.string.list_item_relist_title);
            }
        }


    }

    /**
     * Builds three list sections keyed by string resource ids, which onListItemSelected and the
     * update methods use to find rows again. The sections are item info, whose header button opens
     * prohibited-items help; item details, with category, brand, size, colors and condition; and
     * an empty payment and shipping header. The same items list is cleared and refilled between
     * addItems calls.
     */
    private void initialize() {
        List<StaticSelectableListView.StaticSelectableListItem> items = new ArrayList<StaticSelectableListView.StaticSelectableListItem>();
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_item_name, getString(R.string.list_item_item_name), getString(R.string.list_item_item_description)));
        productDetailsListView.addItems(new StaticSelectableListView.StaticSelectableListHeader(R.string.list_item_section_item_info,
                getString(R.string.list_item_section_item_info), getString(R.string.list_item_prohibited_items), R.drawable.questionmark_icon), items);

        items.clear();
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_category,
                getString(R.string.list_item_category),
                R.drawable.list_item_category_icon,
                R.drawable.list_item_category_selected_icon,
                R.color.app_main_color));
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_brand,
                getString(R.string.list_item_brand),
                R.drawable.list_item_brand_icon,
                R.drawable.list_item_brand_selected_icon,
                R.color.app_main_color));
        // Size and colors are built with an extra false argument. updateCategory later sets their
        // visible flag from the chosen subcategory.
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_size,
                getString(R.string.list_item_size),
                R.drawable.list_item_size_icon,
                R.drawable.list_item_size_selected_icon,
                R.color.app_main_color,
                false));
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_colors,
                getString(R.string.list_item_colors),
                R.drawable.list_item_color_icon,
                R.drawable.list_item_color_selected_icon,
                R.color.app_main_color,
                false));
        items.add(new StaticSelectableListView.StaticSelectableListItem(R.string.list_item_conditions,
                getString(R.string.list_item_conditions),
                R.drawable.list_item_condition_icon,
                R.drawable.list_item_condition_selected_icon,
                R.color.app_main_color));
        productDetailsListView.addItems(new StaticSelectableListView.StaticSelectableListHeader(R.string.list_item_section_item_details,
                getString(R.string.list_item_section_item_details), null), items);
        items.clear();

        productDetailsListView.addItems(new StaticSelectableListView.StaticSelectableListHeader(R.string.list_item_section_payment_shipping,
                getString(R.string.list_item_section_payment_shipping), null), items);

        // Run after the sections exist, so the currency labels show the user's symbol, or the
        // item's price currency if item is already set.
        updateCurrency();
    }

    /**
     * Depth-first walk that also descends into each placeholder, since a placeholder is itself a
     * ViewGroup. A null container does nothing.
     */
    private void setupImagesClickListener(ViewGroup view) {
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View childView = view.getChildAt(i);
                if (childView instanceof ImagePlaceholderView) {
                    childView.setOnClickListener(this);
                    ((ImagePlaceholderView) childView).setCallback(this);
                }
                if (childView instanceof ViewGroup) {
                    setupImagesClickListener((ViewGroup) childView);
                }
            }
        }
    }

    /**
     * Returns placeholder ids in depth-first layout order. A placeholder's index in this list is
     * the slot number that prepareItemEdit and appendToItemAtPosition work with, so the first
     * placeholder in the layout is slot 0.
     */
    private List<Integer> getImageViewIds(ViewGroup viewGroup) {
        List<Integer> result = new ArrayList<Integer>();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View v = viewGroup.getChildAt(i);

                if (v instanceof ImagePlaceholderView) {
                    result.add(v.getId());
                }

                if (v instanceof ViewGroup) {
                    result.addAll(getImageViewIds(((ViewGroup) v)));
                }
            }
        }

        return result;
    }

    private boolean isEditingOldItem() {
        return getIntent() != null && getIntent().hasExtra(SellActivity.BUNDLE_KEY_EDIT_ITEM);
    }

    private boolean isInRelistMode() {
        return getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_RELIST_ITEM);
    }

    /**
     * Placeholders open the image popup; the other ids open help screens, the delivery options
     * details screen or the listing flow.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof ImagePlaceholderView) {
            selectImage(view.getId());
        } else if (view.getId() == R.id.photo_tips_questionmark) {
            HelpScreenActivity.showHelpScreen(this, "https://blog.example/photo-tips");
        } else if (view.getId() == R.id.selling_price_description) {
            HelpScreenActivity.showHelpScreen(this, "selling");
        } else if (view.getId() == R.id.delivery_options_container) {
            // Copies the typed prices into the item first, so they are kept in the item passed to
            // the details screen.
            verifyPrices();
            SellItemDetailsActivity.openSellItemDetails(this, item, DeliveryOptionsSelectFragment.class.getName(), showMeetupCheckedDefault, false);
        } else if (view.getId() == R.id.sell_button) {
            verifyAndListItem();
        }

    }

    /**
     * Runs only if isInfoComplete passes. Both prices are then rebuilt from the edit texts in the
     * user's currency code, with an empty retail field becoming zero, and the save starts.
     */
    private void verifyAndListItem() {
        if (isInfoComplete()) {
            Price sellingPrice = new Price();
            sellingPrice.setAmount(sellingPriceEditView.getText().length() == 0 ? BigDecimal.ZERO : new BigDecimal(sellingPriceEditView.getText().toString()));
            sellingPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
            Price retailPrice = new Price();
            retailPrice.setAmount(retailPriceEditView.getText().length() == 0 ? BigDecimal.ZERO : new BigDecimal(retailPriceEditView.getText().toString()));
            retailPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
            item.setPrice(sellingPrice);
            item.setRetailPrice(retailPrice);

            uploadImagesAndEditItem();
        }
    }

    /**
     * Copies only non-empty price fields into the item, creating the item if needed. An empty
     * field leaves any price the item already has.
     */
    private void verifyPrices() {
        if (item == null) {
            item = new Item();
        }

        if (!sellingPriceEditView.getText().toString().isEmpty()) {
            Price sellingPrice = new Price();
            sellingPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
            sellingPrice.setAmount(sellingPriceEditView.getText().length() == 0 ? BigDecimal.ZERO : new BigDecimal(sellingPriceEditView.getText().toString()));
            item.setPrice(sellingPrice);
        }
        if (!retailPriceEditView.getText().toString().isEmpty()) {
            Price retailPrice = new Price();
            retailPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
            retailPrice.setAmount(retailPriceEditView.getText().length() == 0 ? BigDecimal.ZERO : new BigDecimal(retailPriceEditView.getText().toString()));
            item.setRetailPrice(retailPrice);
        }
    }

    //Verifies if the user has full enternd the item details.
    private boolean isInfoComplete() {
        // Checks run in a fixed order and only the first failure shows a toast. The order is
        // images, name present, name length 3 to 32, description at most 1000 characters,
        // category, selling price text, delivery, subcategory rules, then brand. For example, a
        // 2-character name shows the short-title toast even if the category is also missing.
        boolean result = false;
        if (item != null && item.hasImages()) {
            if (TextUtils.isEmpty(item.getName())) {
                Utils.showToast(this, R.string.sell_toast_notitle);
            } else if (item.getName().length() < 3) {
                Utils.showToast(this, R.string.sell_toast_short_title);
            } else if (item.getName().length() > 32) {
                Utils.showToast(this, R.string.sell_toast_long_title);
            } else if (item.getDescription().length() > 1000) {
                Utils.showToast(this, R.string.sell_toast_long_description);
            } else if (item.getCategory() == null) {
                Utils.showToast(this, R.string.sell_toast_choose_category);
            } else if (sellingPriceEditView.getText().length() == 0) {
                Utils.showToast(this, R.string.sell_toast_noprice);
            } else if (!(item.isWithShipping() || item.isMeetup()) || (!item.isWithShipping() && !item.hasLocation())) {
                Utils.showToast(this, R.string.sell_toast_select_delivery);
            } else {
                // Subcategory, color and size rules apply only when CategoryManager knows the
                // category and it has subcategories. Color and size are required only when the
                // chosen subcategory asks to show them.
                Category selectedCategory = CategoryManager.getInstance(this).getRawCategoryByKey(item.getCategory());
                if (selectedCategory != null && selectedCategory.hasSubcategories()) {
                    if (TextUtils.isEmpty(item.getSubcategory())) {
                        Utils.showToast(this, R.string.sell_toast_choose_subcategory);
                        return result;
                    } else {
                        Subcategory subcategory = selectedCategory.getSubcategoryBy(item.getSubcategory());
                        if (subcategory != null && subcategory.isShowColor() && (item.getColors() == null || item.getColors().size() == 0)) {
                            Utils.showToast(this, R.string.sell_toast_choose_color);
                            return result;
                        }

                        if (subcategory != null && subcategory.isShowSize() && (item.getSizes() == null || item.getSizes().size() == 0)) {
                            Utils.showToast(this, R.string.sell_toast_choose_size);
                            return result;
                        }
                    }
                }

                // Brand is required for every category and is checked last.
                if (TextUtils.isEmpty(item.getBrand())) {
                    Utils.showToast(this, R.string.sell_toast_choose_brand);
                } else {
                    result = true;
                }
            }
        } else {
            Utils.showToast(this, R.string.sell_toast_image_missing);
        }
        return result;
    }

    /**
     * Remembers the target placeholder before the popup opens. The menu choice triggers a
     * permission request, and the outcome arrives in allGranted or cameraDenied.
     */
    private void selectImage(int id) {
        requestImageViewId = id;
        final PopupMenu popupMenu = Utils.getImageChooserMenu(this, findViewById(id));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                lastPressesMenuItem = menuItem.getItemId();
                if (menuItem.getItemId() == R.id.photo_from_camera) {
                    // The camera asks for both camera and storage permission; the gallery asks
                    // only for storage.
                    Ask.on(SellActivity.this).forPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).go();
                } else {
                    Ask.on(SellActivity.this).forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).go();
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Runs when Ask reports that every requested permission was granted. A fresh temp file is
     * created each time. If creation returns null, nothing is launched and the menu choice is
     * kept. The camera path writes straight to the temp URI with confirmation skipped; the other
     * path uses PictureChooser's picker intent with the same URI.
     */
    @AskGrantedAll
    public void allGranted() {
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_" + "AskGrantedALL_CAMERA");
        File tempFile = Utils.createImageFile();
        if (tempFile != null) {
            tempOutputFileUri = Uri.fromFile(tempFile);
            if (lastPressesMenuItem == R.id.photo_from_camera) {
                Intent intent = new CameraActivity.IntentBuilder(this).skipConfirm().to(tempOutputFileUri).build();
                startActivityForResult(intent, IMAGE_CAPTURE_CODE);
            } else {
                Intent intent = PictureChooser.createImagePickerIntent(this, tempOutputFileUri);
                startActivityForResult(intent, IMAGE_PICK_CODE);
            }

            // Resets the choice, so a later grant with no new camera choice goes to the picker
            // branch.
            lastPressesMenuItem = 0;
        }
    }

    /**
     * A camera denial is only logged, so no image flow starts.
     */
    @AskDenied(Manifest.permission.CAMERA)
    public void cameraDenied() {
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_" + "AskDenied_CAMERA");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success the URI is resolved here only as a null check; loadImage resolves it again
        // from the same intent.
        if ((requestCode == IMAGE_CAPTURE_CODE || requestCode == IMAGE_PICK_CODE) && resultCode == RESULT_OK) {
            if (tempOutputFileUri != null) {
                //get the uri based on if we used camera or gallery.
                Uri originalImageUri = PictureChooser.getUriFromChooserIntent(data, resultCode, tempOutputFileUri);
                if (originalImageUri != null) {
                    //pass the result intent on to loadImage as a parcelable.
                    Bundle extras = new Bundle();
                    extras.putParcelable(BUNDLE_KEY_PICTURE_DATA, data);
                    //call the method that will load and use glide to fetch image.
                    loadImage(extras, true, requestCode == IMAGE_CAPTURE_CODE);
                    // Marked as changed as soon as loading starts, before Glide has delivered the
                    // bitmap.
                    userMadeChanges = true;
                }
            }
        } else if (requestCode == 3409 && resultCode == RESULT_OK) {
            // A result for this request code that carries a "data" bundle is merged into the item
            // by updateItem.
            if (data != null && data.getExtras().containsKey("data")) {
                updateItem(data.getExtras().getBundle("data"));
                userMadeChanges = true;
            }
        } else if (requestCode == IMAGE_PICK_CODE && resultCode == RESULT_CANCELED && tempOutputFileUri != null) {
            //if image was not picked delete the file.
            (new File(tempOutputFileUri.getPath())).delete();
        }
    }


    /**
     * Asks for confirmation only after a change. Choosing "no" closes the dialog and keeps the
     * screen open.
     */
    @Override
    public void onBackPressed() {
        if (userMadeChanges) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                    .setIcon(R.drawable.alert_durian)
                    .setTitle(R.string.leave_sell_activity_title)
                    .setMessage(R.string.leave_sell_activity_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Up goes through onBackPressed, so the same confirmation applies. The method returns false
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    /*
    * Loads the picked image with Glide, optionally appends it to the item, saves a compressed copy
    * to the temp file, uploads it and shows it in the requesting image placeholder.
    * If no result intent was passed, the temp file itself is loaded.
    */
    private void loadImage(Bundle extras, final boolean appendToItem, final boolean isFromCamera) {
        //checking to see if there is anything to load.
        if (extras != null) {
            // The wrapped intent may be null, in which case the temp file itself is decoded.
            Intent data = extras.getParcelable(BUNDLE_KEY_PICTURE_DATA);
            if (tempOutputFileUri != null) {
                //fetching the uri.
                final Uri originalImageUri = data == null ? tempOutputFileUri : PictureChooser.getUriFromChooserIntent(data, Activity.RESULT_OK, tempOutputFileUri);
                if (originalImageUri != null) {
                    // Copied into a final local, so the callback writes and uploads this load's
                    // file even if a later selection replaces tempOutputFileUri.
                    final Uri fTempOutputFileUri = tempOutputFileUri;
                    AppEventManager.getInstance().createEvent(AppEvent.createEvent(isFromCamera ? R.string.analytics_event_took_photo : R.string.analytics_event_chose_photo, this));
                    // Glide delivers the decoded bitmap to the target on the main thread, so the
                    // item, map and view updates below run there.
                    Glide.with(getApplicationContext()).load(originalImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Uri uri = fTempOutputFileUri;
                            // The temp file path is recorded in the item's images before the
                            // upload. replaceWithLoadedImage later swaps it for the returned URL.
                            String path = PictureChooser.pathFromUri(SellActivity.this, uri);
                            if (appendToItem) {
                                if (item == null) {
                                    item = new Item();
                                }
                                appendToItemAtPosition(item, path);
                            }

                            try {
                                // The decoded image, which may come from a gallery URI, is
                                // downscaled if needed and written as JPEG at quality 70 over the
                                // temp file. The upload therefore sends this recompressed copy.
                                resource = BitmapUtils.compressPictureIfNeeded(resource, getApplicationContext());
                                FileOutputStream fos = new FileOutputStream(path);
                                try {
                                    resource.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                } finally {
                                    fos.close();
                                }
                                // Upload happens only when compression and writing succeed. Any
                                // exception skips it, but the image is still shown below.
                                uploadImage(uri, requestImageViewId);
                            } catch (Exception ex) {
                                //do nothing for the time being
                            } finally {
                                // Recycles whichever bitmap compressPictureIfNeeded returned. The
                                // display path reloads the image from the URI instead of using
                                // this bitmap.
                                resource.recycle();
                            }

                            // Shows the image in whatever placeholder requestImageViewId names at
                            // callback time.
                            showImage(uri);
                        }
                    });

                }
            }
        }
    }

    /**
     * method that will upload the selected image to the backend.
     *
     * @param uri         the uri of the local image file to upload
     * @param imageViewId the android id of the image placeholder showing the image
     */
    private void uploadImage(final Uri uri, final int imageViewId) {
        // Starts the placeholder spinner. It is stopped on a failure or after a non-empty URL has
        // been stored.
        if (uri != null) {
            enableLoaderForRequestImageView(imageViewId, true);
            String imagePath = PictureChooser.pathFromUri(this, uri);

            File image = new File(imagePath);
            getWebService().uploadResource(image, new DataRequestCallback<String>() {
                @Override
                public void onWebServiceResult(String url) {
                    if (!TextUtils.isEmpty(url)) {
                        replaceWithLoadedImage(uri, url);
                        enableLoaderForRequestImageView(imageViewId, false);
                    }
                }

                @Override
                public void onWebServiceException(Exception ex) {
                    enableLoaderForRequestImageView(imageViewId, false);
                }
            });
        }
    }

    /**
     * Synchronized on the activity, like onImageRemoved and uploadImagesAndEditItem. It replaces
     * the first occurrence of the local path in the item's images with the URL, and records URI to
     * URL even when that path is no longer present.
     */
    private synchronized void replaceWithLoadedImage(Uri uri, String path) {
        String localPath = PictureChooser.pathFromUri(this, uri);
        if (item != null && item.hasImage(localPath)) {
            item.getImages().set(item.getImages().indexOf(localPath), path);
        }
        uploadedImagesMap.put(uri, path);
    }

    /**
     * Records the URI under the current requestImageViewId, so onImageRemoved and
     * appendToItemAtPosition can tell that this slot shows an image.
     */
    private void showImage(Uri uri) {
        if (uri != null) {
            imageViewIdPathMap.put(requestImageViewId, uri);
            View forImageView = findViewById(requestImageViewId);
            if (forImageView instanceof ImagePlaceholderView) {
                ((ImagePlaceholderView) forImageView).loadAndSetImage(uri);
            }
        }
    }

    private void enableLoaderForRequestImageView(int imageViewId, boolean enable) {
        View forImageView = findViewById(imageViewId);
        if (forImageView instanceof ImagePlaceholderView) {
            ((ImagePlaceholderView) forImageView).enableLoader(enable);
        }
    }

    /**
     * Merges a details result into the item. Name, description, hashtags, condition, category,
     * subcategory and brand change only when their key is present. Style, sizes and colors are
     * cleared when absent; for example, a bundle with no "colors" sets colors to null. Meetup,
     * location, shipping, shipping cost and selling price are always overwritten.
     */
    private void updateItem(Bundle bundle) {
        if (bundle != null) {
            if (item == null) {
                item = new Item();
            }
            if (bundle.containsKey("item_name")) {
                item.setName(bundle.getString("item_name"));
            }
            if (bundle.containsKey("item_description")) {
                item.setDescription(bundle.getString("item_description"));
            }
            if (bundle.containsKey("item_hashtags")) {
                item.setHashtags(bundle.getStringArrayList("item_hashtags"));
            }
            if (bundle.containsKey("condition")) {
                item.setCondition(bundle.getString("condition"));
            }
            if (bundle.containsKey("category")) {
                item.setCategory(bundle.getString("category"));
            }
            if (bundle.containsKey("subcategory")) {
                item.setSubcategory(bundle.getString("subcategory"));
            }
            if (bundle.containsKey("style")) {
                item.setStyle(bundle.getString("style"));
            } else {
                item.setStyle(null);
            }
            if (bundle.containsKey("brand")) {
                item.setBrand(bundle.getString("brand"));
            }
            if (bundle.containsKey("sizes")) {
                item.setSizeIds(bundle.getStringArrayList("sizes"));
            } else {
                item.setSizeIds(new ArrayList<String>(0));
            }
            if (bundle.containsKey("colors")) {
                item.setColors(bundle.getStringArrayList("colors"));
            } else {
                item.setColors(null);
            }

            // Keeps the details screen's meetup default for the next time it is opened; true when
            // the key is missing.
            showMeetupCheckedDefault = bundle.getBoolean("meet_up_checked_default", true);

            item.setMeetup(bundle.getBoolean("has_meet_up", false));
            item.setLocation((Location) bundle.getSerializable("location"));
            item.setWithShipping(bundle.getBoolean("has_shipping", false));
            // Costs arrive as strings and are parsed into BigDecimal amounts; the selling price
            // takes the user's currency code.
            item.setShippingCost(new BigDecimal(bundle.getString("shipping_cost")));
            sizesAsString = bundle.getString("sizes_value");
            Price sellingPrice = new Price();
            sellingPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
            sellingPrice.setAmount(new BigDecimal(bundle.getString("selling_cost")));
            item.setPrice(sellingPrice);
            // Retail price changes only when the key is present, unlike the selling price.
            if(bundle.containsKey("retail_cost")){
                Price retailPrice = new Price();
                retailPrice.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
                retailPrice.setAmount(new BigDecimal(bundle.getString("retail_cost")));
                item.setRetailPrice(retailPrice);
            }

            updateFields();
        }
    }

    /**
     * Refreshes every row and field from the item. The name row falls back to its resource texts
     * when the name or description is empty.
     */
    private void updateFields() {
        if (item != null) {
            StaticSelectableListView.StaticSelectableListItem itemInfo = productDetailsListView.getListItemByKey(R.string.list_item_item_name);
            itemInfo.title = TextUtils.isEmpty(item.getName()) ? getString(R.string.list_item_item_name) : item.getName();
            itemInfo.description = TextUtils.isEmpty(item.getDescription()) ? getString(R.string.list_item_item_description) : item.getDescription();
            productDetailsListView.updateItemView(itemInfo);

            updateCategory();

            updateCondition();

            updateColors();
            updateSizes();

            updateBrand();

            updateLocation();

            updatePrice();
        }
    }

    /**
     * The shipping icon shows when shipping is on. The meetup icon shows only with both meetup and
     * a location. The label uses the main color when there is shipping or a location.
     */
    private void updateLocation() {
        if (item != null) {
            shippingMethodView.setVisibility(item.isWithShipping() ? View.VISIBLE : View.GONE);
            meetupMethodView.setVisibility(item.hasLocation() && item.isMeetup() ? View.VISIBLE : View.GONE);
            deliveryOptionsView.setTextColor(getResources().getColor(item.isWithShipping() || item.hasLocation() ? R.color.app_main_color : R.color.black));
        }
    }

    private void updateBrand() {
        StaticSelectableListView.StaticSelectableListItem brand = productDetailsListView.getListItemByKey(R.string.list_item_brand);
        brand.selectedText = item.getBrand();
        productDetailsListView.updateItemView(brand);
    }

    /**
     * Writes amounts with String.valueOf, so 12.50 shows as "12.50". While the watcher is still
     * attached, setting the selling text fires onTextChanged, which sends the price event and
     * detaches the watcher.
     */
    private void updatePrice() {
        if (item.getPrice() != null) {
            sellingPriceEditView.setText(String.valueOf(item.getPrice().getAmount()));
        }
        if(item.getRetailPrice() != null){
            retailPriceEditView.setText(String.valueOf(item.getRetailPrice().getAmount()));
        }

    }

    /**
     * Prefers the size text from the last details result. Otherwise it uses the item's own size
     * string unless that contains "null", in which case selectedText is left as it was.
     */
    private void updateSizes() {
        StaticSelectableListView.StaticSelectableListItem sizesViewItem = productDetailsListView.getListItemByKey(R.string.list_item_size);
        if (!TextUtils.isEmpty(sizesAsString)) {
            sizesViewItem.selectedText = sizesAsString;
        } else if (!item.sizesAsString(this).contains("null")) {
            sizesViewItem.selectedText = item.sizesAsString(this);
        }

        productDetailsListView.updateItemView(sizesViewItem);
    }

    private void updateColors() {
        StaticSelectableListView.StaticSelectableListItem colorsViewItem = productDetailsListView.getListItemByKey(R.string.list_item_colors);
        colorsViewItem.selectedText = item.colorsAsString();
        productDetailsListView.updateItemView(colorsViewItem);
    }

    /**
     * Shows the full category path. Colors and size rows become visible only when the subcategory
     * asks for them. An unknown category leaves their visibility unchanged, and an empty category
     * skips the whole update.
     */
    private void updateCategory() {
        if (!TextUtils.isEmpty(item.getCategory())) {
            StaticSelectableListView.StaticSelectableListItem categoryViewItem = productDetailsListView.getListItemByKey(R.string.list_item_category);
            categoryViewItem.selectedText = CategoryManager.getInstance(this).getFullPathCategory(item.getCategory(), item.getSubcategory());
            productDetailsListView.updateItemView(categoryViewItem);

            Category category = CategoryManager.getInstance(this).getRawCategoryByKey(item.getCategory());
            if (category != null) {
                Subcategory subcategory = null;
                if (!TextUtils.isEmpty(item.getSubcategory()) && category.hasSubcategories()) {
                    subcategory = category.getSubcategoryBy(item.getSubcategory());
                }

                StaticSelectableListView.StaticSelectableListItem colorViewItem = productDetailsListView.getListItemByKey(R.string.list_item_colors);
                colorViewItem.visible = subcategory != null && subcategory.isShowColor();
                StaticSelectableListView.StaticSelectableListItem sizesViewItem = productDetailsListView.getListItemByKey(R.string.list_item_size);
                sizesViewItem.visible = subcategory != null && subcategory.isShowSize();

                productDetailsListView.updateItemView(colorViewItem);
                productDetailsListView.updateItemView(sizesViewItem);
            }
        }
    }

    private void updateCondition() {
        if (!TextUtils.isEmpty(item.getCondition())) {
            StaticSelectableListView.StaticSelectableListItem conditionViewItem = productDetailsListView.getListItemByKey(R.string.list_item_conditions);
            // The condition key is mapped to a string resource through Constants.CONDITION_MAP.
            conditionViewItem.selectedText = getString(Constants.CONDITION_MAP.get(item.getCondition()));
            productDetailsListView.updateItemView(conditionViewItem);
        }
    }

    /**
     * Defaults to the user's currency symbol and switches to the item's price currency symbol when
     * it has a price. An empty result leaves both labels unchanged.
     */
    private void updateCurrency() {
        String currency = Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL);
        if (item != null && item.hasPrice()) {
            currency = Utils.getCurrencySymbol(this, item.getPrice().getCurrency());
        }
        if (!TextUtils.isEmpty(currency)) {
            retailPriceCurrencyView.setText(currency);
            sellingPriceCurrencyView.setText(currency);
        }

    }

    /**
     * Fills the form from a loaded item and sets the details screen's meetup default to false.
     */
    private void prepareItemEdit() {
        if (item != null) {

            showMeetupCheckedDefault = false;

            updateFields();

            updateCurrency();
            // Overrides what updatePrice just wrote, so a missing or zero retail price shows
            // empty: 0 gives "" and 45 gives "45". The selling field is empty whenever hasPrice is
            // false.
            retailPriceEditView.setText(!(item.getRetailPrice() != null && item.getRetailPrice().getAmount().compareTo(BigDecimal.ZERO) != 0 ) ? "": String.valueOf(item.getRetailPrice().getAmount()));
            sellingPriceEditView.setText(!item.hasPrice() ? "" : String.valueOf(item.getPrice().getAmount()));

            // Images fill the first N placeholders in layout order, with N the smaller of the
            // image count and the placeholder count. The loop leaves requestImageViewId at the
            // last slot filled.
            List<Integer> imageViewIds = getImageViewIds((ViewGroup) findViewById(R.id.image_holders_container));

            if (item.hasImages() && imageViewIds.size() > 0) {
                for (int counter = 0; counter < item.getImages().size() && counter < imageViewIds.size(); counter++) {
                    requestImageViewId = imageViewIds.get(counter);
                    showImage(Uri.parse(item.getImages().get(counter)));
                }
            }
        }
    }


    /**
     * Runs only while some placeholder is mapped. The loop removes the first entry showing this
     * URI and breaks at once, since changing a HashMap while iterating it would fail on the next
     * step. The slot index is then saved, and both the local path and any uploaded URL for that
     * URI are dropped from the images.
     */
    @Override
    public synchronized void onImageRemoved(Uri uri, View v) {
        if (imageViewIdPathMap != null && imageViewIdPathMap.size() != 0) {
            for (Map.Entry<Integer, Uri> entry : imageViewIdPathMap.entrySet()) {
                if (entry.getValue().equals(uri)) {

                    imageViewIdPathMap.remove(entry.getKey());
                    break;
                }
            }

            if (item != null && item.hasImages()) {
                saveDeletedItemPosition(v);
                // List.remove with an Object removes only the first equal string.
                item.getImages().remove(PictureChooser.pathFromUri(this, uri));
                if (uploadedImagesMap.containsKey(uri)) {
                    item.getImages().remove(uploadedImagesMap.get(uri));
                    uploadedImagesMap.remove(uri);
                }
            }
        }
    }

    /**
     * Maps the row key to the details fragment class; an unmatched id passes a null name. Prices
     * are copied into the item before it is handed over.
     */
    @Override
    public void onListItemSelected(int id) {
        String fragmentName = null;
        switch (id) {
            case R.string.list_item_item_name:
                fragmentName = ItemInfoFragment.class.getName();
                break;
            case R.string.list_item_category:
                fragmentName = CategorySelectFragment.class.getName();
                break;
            case R.string.list_item_conditions:
                fragmentName = ConditionFragment.class.getName();
                break;
            case R.string.list_item_colors:
                fragmentName = ColorSelectFragment.class.getName();
                break;
            case R.string.list_item_brand:
                fragmentName = BrandSelectFragment.class.getName();
                break;
            case R.string.list_item_size:
                fragmentName = SizeSelectFragment.class.getName();
                break;
        }
        verifyPrices();
        SellItemDetailsActivity.openSellItemDetails(SellActivity.this, item, fragmentName, showMeetupCheckedDefault, false);
    }

    @Override
    public void onHeaderButtonClicked(int id) {
        if (id == R.string.list_item_section_item_info) {
            HelpScreenActivity.showHelpScreen(this, "prohibited_items");
        }
    }

    /**
     * Synchronized with the image callbacks. In relist mode it uploads the first image string that
     * passes Utils.isValidUri, swaps in the returned URL and calls itself again, repeating until
     * no string passes. Only then does it fall through to relistItem. In other modes it clips
     * image URLs and calls updateItem. Retry reruns the whole method.
     */
    private synchronized void uploadImagesAndEditItem() {
        if (item != null && item.hasImages()) {
            String loadingDialogTitle = getString(isInRelistMode() ? R.string.sell_loading_relisting : R.string.sell_loading_updating);
            setLoading(true, true, loadingDialogTitle);

            if (isInRelistMode()) {

                String loadUri = null;

                for (String uri : item.getImages()) {
                    if (Utils.isValidUri(uri)) {
                        loadUri = new String(uri);
                        break;
                    }
                }

                if (!TextUtils.isEmpty(loadUri)) {
                    final String uri = loadUri;
                    final File file = new File(loadUri);
                    DataRequestCallback<String> callback = new ActivityDataRequestCallback<String>(SellActivity.this, SellActivity.this) {
                        @Override
                        public void onRetryClicked() {
                            uploadImagesAndEditItem();
                        }

                        @Override
                        public synchronized void onHandledWebServiceResult(String imgUrl) {
                            if (item != null && item.hasImages() && !TextUtils.isEmpty(imgUrl)) {

                                // The string to replace is the original when it is a URL;
                                // otherwise it is the File's path form.
                                String imageReplacedInItem = Utils.isUrl(uri) ? uri : file.getPath();

                                if (item.getImages().contains(imageReplacedInItem)) {
                                    item.getImages().set(item.getImages().indexOf(imageReplacedInItem), imgUrl);
                                }
                                uploadImagesAndEditItem();
                            } else {
                                setListingError();
                            }
                        }
                    };

                    if (Utils.isUrl(loadUri)) {
                        getWebService().uploadResource(loadUri, callback);
                    } else {
                        getWebService().uploadResource(file, callback);
                    }

                    // Returns here, so relistItem is reached only through a later call that finds
                    // no image left to upload.
                    return;
                }
            } else {
                item.clipImagesURLs();
            }

            // Shared success handler. Edit mode shows a toast, clears temp files and returns
            // RESULT_OK. Relist mode opens the share screen and returns the new id. Any other mode
            // goes to openDiscovery.
            DataRequestCallback<String> callback = new ActivityDataRequestCallback<String>(SellActivity.this, SellActivity.this) {
                @Override
                public void onRetryClicked() {
                    uploadImagesAndEditItem();
                }

                @Override
                public void onHandledWebServiceResult(String itemID) {
                    //item saved successufully
                    if (isEditingOldItem()) {
                        Utils.showToast(SellActivity.this, R.string.sell_toast_updated);
                        Utils.clearTempFiles();
                        setLoading(false);
                        setResult(RESULT_OK);
                        SellActivity.this.finish();
                    } else if (isInRelistMode()) {
                        Utils.showToast(SellActivity.this, R.string.sell_toast_relisted);

                        ShareActivity.openShareActivty(SellActivity.this, item);

                        Intent intent = new Intent();
                        intent.putExtra(OUT_INTENT_PARAM_ITEM_ID, itemID);
                        setResult(RESULT_OK, intent);
                        SellActivity.this.finish();
                    } else {
                        openDiscovery(item);
                    }
                }
            };
            if (isInRelistMode()) {
                getWebService().relistItem(item, item.getItemID(), callback);
            } else {
                // updateItem yields Void, so this adapter passes the item's own id to the shared
                // callback, which therefore gets an id in both modes.
                getWebService().updateItem(item, new DataRequestCallback<Void>() {
                    @Override public void onWebServiceResult(Void result) { callback.onWebServiceResult(item.getItemID()); }
                    @Override public void onWebServiceException(Exception e) { callback.onWebServiceException(e); }
                });
            }
        }
    }

    /**
     * Clears temp files and returns RESULT_OPEN_DISCOVERY with the item's category as a filter,
     * adding the subcategory only when set. The share screen opens only outside edit mode.
     */
    private void openDiscovery(Item item) {
        Utils.clearTempFiles();

        Intent intent = new Intent();
        intent.putExtra("bundle_category_filter", item.getCategory());
        if (!TextUtils.isEmpty(item.getSubcategory())) {
            intent.putExtra("bundle_subcategory_filter", item.getSubcategory());
        }

        if (!isEditingOldItem()) {
            ShareActivity.openShareActivty(this, item);
        }

        setResult(RESULT_OPEN_DISCOVERY, intent);

        this.finish();
    }

    private void setListingError() {
        setLoading(false);
        showError(getString(R.string.list_item_server_error), true, null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Because the watcher removes itself inside this callback, later edits, including programmatic
     * setText, send no event.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        sellingPriceEditView.removeTextChangedListener(this);

        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_entered_listing_price, this));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The slot index is requestImageViewId's position in getImageViewIds. If the slot already
     * shows an image, its third child is clicked first. If the slot is in lastDeletedImageIndexes,
     * the path is inserted at that index, or appended when the list is shorter; otherwise it is
     * appended. With images [a, b], a deleted slot 1 gives [a, new, b] and slot 3 gives [a, b,
     * new].
     */
    private void appendToItemAtPosition(Item item, String imagePath) {

        if (imageViewIdPathMap.containsKey(requestImageViewId)) {
            ((ViewGroup) findViewById(requestImageViewId)).getChildAt(2).performClick();
        }



        if (lastDeletedImageIndexes.contains(getImageViewIds((ViewGroup) findViewById(R.id.image_holders_container)).indexOf(requestImageViewId))) {

            // A null image list is started through addImage rather than indexed.
            if (item.getImages() == null) {
                item.addImage(imagePath);
            } else if (item.getImages().size() < getImageViewIds((ViewGroup) findViewById(R.id.image_holders_container)).indexOf(requestImageViewId)) {
                item.getImages().add(imagePath);
            } else {
                item.getImages().add(getImageViewIds((ViewGroup) findViewById(R.id.image_holders_container)).indexOf(requestImageViewId), imagePath);
            }
        } else {
            item.addImage(imagePath);
        }
    }

    /**
     * Turns the parent's tag and the child's position into a slot index: tag "1" gives 0, tag "2"
     * gives 1 for the first child and 2 otherwise, and tag "3" gives 3 or 4. Any other tag records
     * nothing.
     */
    private void saveDeletedItemPosition(View v) {
        if ("1".equals(((View) v.getParent()).getTag())) {
            lastDeletedImageIndexes.add(0);
        } else if ("2".equals(((View) v.getParent()).getTag())) {
            if (((ViewGroup) v.getParent()).indexOfChild(v) == 0) {
                lastDeletedImageIndexes.add(1);
            } else {
                lastDeletedImageIndexes.add(2);
            }
        } else if ("3".equals(((View) v.getParent()).getTag())) {
            if (((ViewGroup) v.getParent()).indexOfChild(v) == 0) {
                lastDeletedImageIndexes.add(3);
            } else {
                lastDeletedImageIndexes.add(4);
            }
        }
    }
}
