/*
 * A one-step sale listing screen: the user takes a photo with an embedded camera fragment or picks
 * one, then enters a name and a price and submits. A captured or picked image is decoded by Glide,
 * squared, written as a JPEG into the temporary file held in tempOutputFileUri, and uploaded. The
 * id the upload returns then replaces the local path in the Item's image list. Submitting
 * validates the form and sends the item; after that it either opens the edit page or first asks
 * for Facebook publish permission and shares. The take-photo button's tag records the mode, and
 * onClick branches on it, so onCreate always sets the tag.
 */
package com.obvafen.client.activity.sell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.fragment.NativeCameraFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.BitmapUtils;
import com.obvafen.client.tool.PictureChooser;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.StaticSelectableListView;
import com.obvafen.client.view.v2.KeyboardAwareEditText;
import com.facebook.AccessToken;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class QuickSellActivity extends AbstractLoadingActivity implements NativeCameraFragment.PictureCallback,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, StaticSelectableListView.StaticSelectableListViewListener {

    /**
     * Request code for the image chooser; onActivityResult uses it to tell picks and cancelled
     * picks apart from other results.
     */
    private static final int IMAGE_PICK_CODE = 1002;
    /**
     * Stored as the take-photo button's tag: PREVIEW means the camera is live and submit captures,
     * OFF means an image is in place and submit lists the item.
     */
    public static final int CAMERA_MODE_PREVIEW = 0;
    public static final int CAMERA_MODE_OFF = 1;

    public static final String INPUT_PARAM_IMAGE_URI = "input_param_image_uri";

    /**
     * File Uri for the current image: selectImage and handleInputParams create it, onPictureTaken
     * sets it to the captured file, and loadImage writes the compressed JPEG into it.
     */
    private Uri tempOutputFileUri;
    /**
     * Set from tempOutputFileUri once a bitmap is ready and reset to null if processing fails; it
     * drives both the upload and the preview load.
     */
    private Uri imageFileUri;
    private View cameraIsNullMessage;
    private CheckBox facebookShareBox;
    private NativeCameraFragment cameraFragment;
    private ImageView picturePreview;
    private ProgressBar progressBar;
    private Button takePhotoButton;
    private Button choosePhotoButton;
    private Button submitButton;
    private Item item;
    private EditText itemNameView;
    private KeyboardAwareEditText itemPriceView;
    /**
     * Raw price digits without the currency symbol, which the field shows only while unfocused;
     * submit reads this rather than the view text.
     */
    private String itemPrice = "";
    /**
     * Digits are limited to price_max_value characters while editing; four more are allowed when
     * unfocused to fit the currency symbol and the two spaces added before the number.
     */
    private InputFilter[] priceNumberFilter;
    private InputFilter[] priceTextFilter;
    private String priceHint;

    /**
     * True from the start of an upload until its result or exception; verifyInputs refuses to
     * submit while it is set.
     */
    private boolean isUploading;

    /**
     * Uses request code 13302, which onActivityResult also checks so it can pass a discovery
     * result back to its caller.
     */
    public static void openQuickSellActivity(Activity activity) {
        Intent in = new Intent(activity, QuickSellActivity.class);
        activity.startActivityForResult(in, 13302);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The entry animation is set before super.onCreate; finish() plays the matching exit
        // animation.
        enterFromBottomAnimation();
        super.onCreate(savedInstanceState);
        // With a currency symbol of "$" the hint reads "e.g. $  10.00".
        priceHint = "e.g. " + Utils.getUserCurrency(QuickSellActivity.this, Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL)
                + "  10.00";
        priceNumberFilter = new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.price_max_value))};
        priceTextFilter = new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.price_max_value) + 4)};
        setContentView(R.layout.activity_quick_sell);
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_sell_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_shadow);
        setTitle("");

        // The camera fragment is added only when the layout has a holder. On a restore it takes
        // the place of the restored one.
        if (findViewById(R.id.camera_holder_layout) != null) {
            cameraFragment = NativeCameraFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_holder_layout, cameraFragment).commit();
        }

        cameraIsNullMessage = findViewById(R.id.camera_is_null_message);
        picturePreview = (ImageView) findViewById(R.id.picture_preview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        itemNameView = (EditText) findViewById(R.id.item_name);
        itemPriceView = (KeyboardAwareEditText) findViewById(R.id.item_price);
        takePhotoButton = (Button) findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(this);
        choosePhotoButton = (Button) findViewById(R.id.choose_photo);
        choosePhotoButton.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        facebookShareBox = (CheckBox) findViewById(R.id.checkbox_facebook_share);
        // Sharing starts checked only when FB is marked connected for the user and a current
        // Facebook access token exists that has not expired.
        facebookShareBox.setChecked(UserInfoManager.getInstance(this).isNetworkConnected("FB") && AccessToken.getCurrentAccessToken() != null
                && !AccessToken.getCurrentAccessToken().isExpired());
        facebookShareBox.setOnCheckedChangeListener(this);
        // The item starts empty; uploadImage fills its images and submit fills its name, price and
        // location.
        item = new Item();

        itemPriceView.setHint(priceHint);
        // On focus the raw number and the digit filter come back; on blur the text is saved to
        // itemPrice and shown with the symbol, so "10" becomes the symbol plus "  10". Empty text
        // brings back the hint.
        itemPriceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    itemPriceView.setFilters(priceNumberFilter);
                    itemPriceView.setHint("");
                    itemPriceView.setText(itemPrice);
                } else {
                    itemPriceView.setFilters(priceTextFilter);
                    itemPrice = itemPriceView.getText().toString();
                    if (TextUtils.isEmpty(itemPrice)) {
                        itemPriceView.setHint(priceHint);
                    } else {
                        itemPriceView.setText(Utils.getUserCurrency(QuickSellActivity.this, Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL)
                                + "  " + itemPrice);
                    }
                }
            }
        });

        itemPriceView.setKeyboardDismissedListener(new KeyboardAwareEditText.KeyboardDismissedListener() {
            @Override
            public void onKeyboardDismissed(KeyboardAwareEditText ctrl, String text) {
                // Clearing focus runs the blur branch above, so dismissing the keyboard also
                // formats the price.
                itemPriceView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(itemPriceView.getWindowToken(), 0);
            }
        });

        // An image Uri passed in the intent puts the screen straight into image-selected mode;
        // otherwise it starts in preview mode. Either path sets the button tag that onClick casts
        // to int.
        if (!handleInputParams()) {
            setActionButtonsStateForCameraPreview();
        }

        // Ask delivers the outcome to the annotated methods below: the camera permission gates the
        // take-photo button and the storage permission gates submit.
        Ask.on(this)
                .forPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .go();
    }

    /**
     * The camera permission enables or disables capturing.
     */
    @AskGranted(Manifest.permission.CAMERA)
    public void camerGranted() {
        takePhotoButton.setEnabled(true);
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskGranted_CAMERA");
    }

    @AskDenied(Manifest.permission.CAMERA)
    public void cameraDenied() {
        takePhotoButton.setEnabled(false);
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskDenied_CAMERA");
    }

    /**
     * The storage permission enables or disables submit, because images are written to files
     * before they are uploaded.
     */
    @AskGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void fileAccessGranted() {
        submitButton.setEnabled(true);
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskGranted_STORAGE");
    }

    @AskDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void fileAccessDenied() {
        submitButton.setEnabled(false);
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskDenied_STORAGE");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both picker buttons open the system image chooser.
            case R.id.btn_pick_photo:
            case R.id.choose_photo:
                selectImage(R.id.image_preview);
                break;
            case R.id.submit_button:
                // In image-selected mode submit lists the item. The break sits inside this branch,
                // so in preview mode control falls through to the take-photo case and captures.
                if ((int)(takePhotoButton.getTag()) == CAMERA_MODE_OFF) {
                    // While the field still has focus the blur handler has not yet copied its
                    // text, so it is copied here.
                    if (itemPriceView.hasFocus()) {
                        itemPrice = itemPriceView.getText().toString();
                    }
                    if (this.item != null && verifyInputs()) {
                        item.setName(itemNameView.getText().toString());
                        Price price = new Price();
                        price.setCurrency(Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_CODE));
                        // verifyInputs has already parsed itemPrice as a double, so a value such
                        // as "10.5" reaches this line already checked.
                        price.setAmount(new BigDecimal(itemPrice));
                        item.setMeetup(true);
                        // The listing is marked as a meetup at the location stored for the user.
                        item.setLocation(UserInfoManager.getInstance(getApplicationContext()).getUserLocation());
                        item.setPrice(price);
                        listItem();
                    }
                    break;
                }
                // In camera preview mode the submit button takes the photo
            case R.id.take_photo:
                // In image-selected mode this button retakes: it clears the preview, discards the
                // captured picture and returns to preview mode.
                if ((int)(takePhotoButton.getTag()) == CAMERA_MODE_OFF) {
                    setActionButtonsStateForCameraPreview();
                    picturePreview.setImageDrawable(null);
                    picturePreview.setBackgroundColor(Color.TRANSPARENT);
                    cameraFragment.dismissPicture();
                    takePhotoButton.setEnabled(true);
                    showLoading(false);
                } else {
                    // The mode switches before capturing. The button stays disabled until the
                    // preview load in loadImage finishes, and the captured file arrives through
                    // onPictureTaken.
                    setActionButtonsStateForImageSelected();
                    if (cameraFragment.takePicture()) {
                        picturePreview.setImageDrawable(null);
                        takePhotoButton.setEnabled(false);
                        showLoading(true);
                    } else {
                        // takePicture returning false means no camera was available, so the
                        // message is shown instead.
                        cameraIsNullMessage.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box without a live Facebook connection unchecks it and starts the connect
        // flow. toggle re-enters this listener with false, which logs the deselected-sharing
        // event, and the 9001 result later sets the box.
        if (buttonView == facebookShareBox) {
            if (isChecked) {
                if (!UserInfoManager.getInstance(this).isNetworkConnected("FB") || AccessToken.getCurrentAccessToken() == null
                        || AccessToken.getCurrentAccessToken().isExpired()) {
                    buttonView.toggle();
                    connectFacebookNetworkRequest();
                }
            } else {
                AppEventManager.getInstance().createEvent(R.string.analytics_event_deselected_sharing_on_listing, getApplicationContext());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PictureChooser resolves the picked image from the intent, given tempOutputFileUri. The
        // camera is kept off on resume and the image loads as a non-camera image.
        if (requestCode == IMAGE_PICK_CODE && resultCode == RESULT_OK) {
            if (tempOutputFileUri != null) {
                Uri imageUri = PictureChooser.getUriFromChooserIntent(intent, RESULT_OK, tempOutputFileUri);
                if (imageUri != null) {
                    cameraFragment.setPreviewCameraOnResume(false);
                    loadImage(imageUri, false);
                    setActionButtonsStateForImageSelected();
                    picturePreview.setImageDrawable(null);
                }
            }
        } else if (requestCode == 13302 && resultCode == SellActivity.RESULT_OPEN_DISCOVERY) {
            setResult(SellActivity.RESULT_OPEN_DISCOVERY, intent);
            finish();
        } else if (requestCode == 9001) {
            facebookShareBox.setChecked(resultCode == RESULT_OK ? true : false);
        } else if (requestCode == 9003) {
            if (resultCode == RESULT_OK) {
                shareToFacebook(item.getItemID());
            } else {
                proceedToEditPage(item);
            }
        } else if (requestCode == IMAGE_PICK_CODE && resultCode == RESULT_CANCELED) {
            // A cancelled pick removes the temporary file that selectImage created for it.
            File out = new File(tempOutputFileUri.getPath());
            out.delete();
        }
    }

    @Override
    public void finish() {
        super.finish();
        exitToBottomAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a picture is shown, resuming must not restart the camera preview over it.
        if (picturePreview != null && picturePreview.getDrawable() != null) {
            cameraFragment.setPreviewCameraOnResume(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK to the caller.
        this.setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onListItemSelected(int dialogCode) {}

    @Override
    public void onHeaderButtonClicked(int dialogCode) {}

    /**
     * Returns true only when the intent carries a non-null image Uri and a temporary file could be
     * created. The image is then loaded and rewritten into that file; on false the caller sets
     * preview mode.
     */
    private boolean handleInputParams() {
        boolean handled = false;
        if (getIntent() != null && getIntent().hasExtra(INPUT_PARAM_IMAGE_URI)
                && getIntent().getParcelableExtra(INPUT_PARAM_IMAGE_URI) != null) {
            File out = Utils.createImageFile();
            if (out == null) {
                handled = false;
            } else {
                cameraFragment.releaseCameraAndPreview();
                tempOutputFileUri = Uri.fromFile(out);
                cameraFragment.setPreviewCameraOnResume(false);
                loadImage((Uri)getIntent().getParcelableExtra(INPUT_PARAM_IMAGE_URI), false);
                setActionButtonsStateForImageSelected();
                picturePreview.setImageDrawable(null);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Checks in order: no upload running, at least one image, a name of 3 to 32 characters, and
     * then the price. Each failure shows its own toast.
     */
    private boolean verifyInputs() {
        boolean validationSuccessful = true;
        if (isUploading) {
            validationSuccessful = false;
            Utils.showToast(QuickSellActivity.this, R.string.quick_sell_uploading_image);
        } else if (item.getImages().isEmpty()) {
            validationSuccessful = false;
            Utils.showToast(QuickSellActivity.this, R.string.sell_toast_image_missing);
        } else if (itemNameView.getText().length() < 3) {
            validationSuccessful = false;
            Utils.showToast(QuickSellActivity.this, R.string.sell_toast_short_title);
        } else if (itemNameView.getText().length() > 32) {
            validationSuccessful = false;
            Utils.showToast(QuickSellActivity.this, R.string.sell_toast_long_title);
        } else {
            double itemPriceValue = 0;
            // An empty itemPrice counts as 0 here and is resolved below. Text that does not parse,
            // such as "abc", returns false from the catch; the finally still runs, but that false
            // stands because the finally does not return.
            try {
                itemPriceValue = !TextUtils.isEmpty(itemPrice) ? Double.parseDouble(itemPrice) : 0;
            } catch (NumberFormatException e) {
                Utils.showToast(QuickSellActivity.this, R.string.sell_toast_noprice);
                return false;
            } finally {
                if (itemPriceValue < 0) {
                    validationSuccessful = false;
                    Utils.showToast(QuickSellActivity.this, R.string.sell_toast_noprice);
                } else if (TextUtils.isEmpty(itemPrice)) {
                    if (TextUtils.isEmpty(itemPriceView.getText().toString())) {
                        validationSuccessful = false;
                        Utils.showToast(QuickSellActivity.this, R.string.sell_toast_noprice);
                    } else {
                        itemPrice = itemPriceView.getText().toString();
                        validationSuccessful = verifyInputs();
                    }
                } else {
                    // This Price is replaced by the one submit builds after validation.
                    item.setPrice(new Price());
                }
            }
        }

        return validationSuccessful;
    }

    /**
     * Starts the Facebook connect flow; its result comes back as 9001.
     */
    private void connectFacebookNetworkRequest() {
        Intent in = new Intent(this, SocialNetworkConnectActivity.class);
        in.putExtra("bundle_key_social_network", "FB");
        this.startActivityForResult(in, 9001);
    }

    /**
     * Asks for the extra publish_actions permission after listing; the 9003 result leads to
     * sharing or to the edit page.
     */
    private void checkFacebookPublishPermission() {
        Intent in = new Intent(this, SocialNetworkConnectActivity.class);
        in.putExtra("bundle_key_social_network", "FB");
        ArrayList<String> extraPermissions = new ArrayList<>();
        extraPermissions.add("publish_actions");
        in.putStringArrayListExtra("bundle-key-permissions", extraPermissions);
        this.startActivityForResult(in, 9003);
    }

    /**
     * Glide decodes the Uri to a bitmap, and the result is always written to tempOutputFileUri,
     * not back to the source. A picked image is therefore copied into the temporary file before
     * the upload.
     */
    private void loadImage(Uri imgFileUri, final boolean fromCamera) {
        if (imgFileUri != null) {
            AppEventManager.getInstance().createEvent(AppEvent.createEvent(fromCamera ? R.string.analytics_event_took_photo :
                    R.string.analytics_event_chose_photo, this));
            Glide.with(getApplicationContext())
                    .load(imgFileUri)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The output is the temporary file whatever the source Uri was.
                            imageFileUri =  (tempOutputFileUri == null ? null : tempOutputFileUri);
                            Bitmap image = (Bitmap) resource;
                            String pathFromUri = PictureChooser.pathFromUri(QuickSellActivity.this, imageFileUri);
                            // The camera is released before the CPU-heavy bitmap work and file
                            // write.
                            cameraFragment.releaseCameraAndPreview();
                            try {
                                if (fromCamera) {
                                    // Camera frames are rotated 90 degrees before squaring; picked
                                    // images are not rotated.
                                    image = BitmapUtils.rotateImage(image, 90);
                                }
                                // Squaring and compression get the fromCamera flag so they can
                                // treat camera frames differently.
                                image = BitmapUtils.makeSquareForQuickSellAndCompressPictureIfNeeded(image, getApplicationContext(), fromCamera);
                                FileOutputStream out = new FileOutputStream(pathFromUri);

                                // The stream is closed even if compress throws; the outer catch
                                // then clears imageFileUri and shows the missing-image toast.
                                try {
                                    image.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                } finally {
                                    out.close();
                                }
                                // The upload reads the file just written, so the bitmap can be
                                // recycled once the request has started.
                                uploadImage(imageFileUri);
                                image.recycle();
                            } catch (Exception e) {
                                imageFileUri = null;
                                Crashlytics.logException(e);
                                showLoading(false);
                                Utils.showToast(QuickSellActivity.this, R.string.sell_toast_image_missing);
                            }
                            System.gc();

                            // Camera shots are center-cropped, and take-photo is re-enabled
                            // whether the load succeeds or fails, since capture disabled it.
                            // Picked images fit center instead.
                            if (fromCamera) {
                                Glide.with(getApplicationContext())
                                        .load(imageFileUri)
                                        .centerCrop()
                                        .listener(new RequestListener<Uri, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                takePhotoButton.setEnabled(true);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                takePhotoButton.setEnabled(true);
                                                return false;
                                            }
                                        })
                                        .into(picturePreview);
                            } else {
                                Glide.with(getApplicationContext())
                                        .load(imageFileUri)
                                        .fitCenter()
                                        .into(picturePreview);
                            }
                        }
                    });
        }
    }

    /**
     * isUploading is set before the request and cleared on both outcomes. On a non-empty id the
     * image list becomes just the local path, which replaceWithLoadedImage then swaps for the id,
     * leaving one entry: the server id.
     */
    private void uploadImage(Uri uri) {
        if (uri != null) {
            showLoading(true);
            final String path = PictureChooser.pathFromUri(this, uri);
            final Uri uriFinal = uri;
            File imageF = new File(path);
            isUploading = true;
            getWebService().uploadResource(imageF, new DataRequestCallback<String>() {
                @Override
                public void onWebServiceResult(String s) {
                    isUploading = false;
                    if (!TextUtils.isEmpty(s)) {
                        if (item == null) {
                            item = new Item();
                        }

                        item.getImages().clear();
                        item.addImage(path);
                        replaceWithLoadedImage(uriFinal, s);
                        showLoading(false);
                        System.gc();
                    }
                }

                @Override
                public void onWebServiceException(Exception e) {
                    isUploading = false;
                    showLoading(false);
                }
            });
        }
    }

    /**
     * Finds the entry by the path derived from the same Uri that uploadImage used and replaces it
     * in place. If the path is absent, for example because clearFields made a new Item meanwhile,
     * nothing changes.
     */
    private synchronized void replaceWithLoadedImage(Uri uri, String id) {
        String path = PictureChooser.pathFromUri(this, uri);

        if (item != null && item.hasImage(path)) {
            item.getImages().set(item.getImages().indexOf(path), id);
        }
    }

    /**
     * The temporary file is created first; if that fails no chooser opens. The camera is released
     * so the chooser's own camera app can use it.
     */
    private void selectImage(int controlId) {
        File out = Utils.createImageFile();
        cameraIsNullMessage.setVisibility(View.GONE);
        if (out != null) {
            cameraFragment.releaseCameraAndPreview();
            tempOutputFileUri = Uri.fromFile(out);
            Intent in = PictureChooser.createImagePickerIntent(this, tempOutputFileUri);
            startActivityForResult(in, IMAGE_PICK_CODE);
        }
    }

    /**
     * Checks the images again because listItem is also reached through retry. Retry resends the
     * same item, and on success the stored id is kept for the edit page and sharing.
     */
    private synchronized void listItem() {
        if (!item.hasImages()) {
            Utils.showToast(QuickSellActivity.this, R.string.sell_toast_image_missing);
        } else {
            setLoading(true, true, getString(R.string.sell_loading_saving));
            DataRequestCallback<String> callback = new ActivityDataRequestCallback<String>(this, this) {
                @Override
                public void onRetryClicked() {
                    listItem();
                }

                @Override
                public void onHandledWebServiceResult(String itemId) {
                    item.setItemID(itemId);
                    AppEventManager.getInstance().createEvent(R.string.analytics_event_listed_item, QuickSellActivity.this);
                    // An unchecked share box goes straight to the edit page; a checked one first
                    // asks for publish permission, which continues in onActivityResult under 9003.
                    if (!facebookShareBox.isChecked()) {
                        setLoading(false);
                        proceedToEditPage(item);
                    } else {
                        setLoading(false);
                        checkFacebookPublishPermission();
                    }
                }
            };
            getWebService().quickNewItem(item, callback);
        }
    }

    /**
     * Returns to preview mode with a fresh Item, so the next listing starts with no images or
     * price; focus moves to the name field.
     */
    private void clearFields() {
        setActionButtonsStateForCameraPreview();
        picturePreview.setImageDrawable(null);
        picturePreview.setBackgroundColor(Color.TRANSPARENT);
        cameraFragment.dismissPicture();
        takePhotoButton.setEnabled(true);
        item = new Item();
        itemNameView.setText("");
        itemPriceView.setText("");
        itemPrice = "";
        itemNameView.requestFocus();
    }

    private void proceedToEditPage(Item item) {
        // Opens the edit page for the listed item and resets this form
        SellActivity.editItemWithId(this, item.getItemID(), true);
        clearFields();
    }

    private void shareToFacebook(String itemId) {
        List<ShareDestination> destinations = new ArrayList<>();
        ShareDestination shareDest = ShareDestination.fromSocialNetwork("FB");
        shareDest.setMainProperty(true);
        destinations.add(shareDest);
        // The share request goes out with a null callback, and the edit page opens right after it
        // is issued.
        getWebService().shareItem(itemId, destinations, null);
        proceedToEditPage(item);
    }

    @Override
    public void onPictureTaken(File file) {
        tempOutputFileUri = Uri.fromFile(file);
        loadImage(tempOutputFileUri, true);
        cameraFragment.releaseCameraAndPreview();
    }

    /**
     * Preview mode: camera button background, submit labelled to take a photo, and tag PREVIEW.
     */
    private void setActionButtonsStateForCameraPreview() {
        takePhotoButton.setBackgroundResource(R.drawable.camera_sell_button);
        submitButton.setText(R.string.quick_sell_submit_take_photo);
        takePhotoButton.setTag(CAMERA_MODE_PREVIEW);

    }

    /**
     * Image-selected mode: retake background, submit labelled to list, and tag OFF.
     */
    private void setActionButtonsStateForImageSelected() {
        takePhotoButton.setBackgroundResource(R.drawable.retake_sell_button);
        submitButton.setText(R.string.quick_sell_submit_list);
        takePhotoButton.setTag(CAMERA_MODE_OFF);
    }

    /**
     * Toggles only the progress bar, which is separate from the setLoading overlay that listItem
     * uses.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
