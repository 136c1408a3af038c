/*
 * Shows the detail screen for one listing. loadData fetches the item by id, and setItem fills the
 * image pager, price, seller, delivery, spec rows, hashtags and comments, then reveals the page
 * sections in a fixed order. The bottom bar (offer buttons, comment input or sold banner) is
 * picked from whether the viewer is the seller, the item's state and its bidding list. Owner
 * actions (list/unlist, mark sold/unsold, report) go through a confirmation dialog whose request
 * code onConfirm maps to a server call, and the local item is changed only after that call
 * succeeds. The `item` field is shared state set by setItem, and most handlers assume a load has
 * finished; similar items come from a second request and their card clicks go to
 * SimilarItemsHelper.
 */
package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.activity.overlays.RateUsOverlayActivity;
import com.obvafen.client.activity.sell.SellActivity;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.adapter.SlidingImagesPagerAdapter;
import com.obvafen.client.adapter.holder.AbstractCardViewHolder;
import com.obvafen.client.adapter.v2.CommentFieldMentionAdapter;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.fragment.dialog.ConfirmationDialogAdvanced;
import com.obvafen.client.fragment.dialog.ContactsPickerDialog;
import com.obvafen.client.fragment.dialog.MessageDialog;
import com.obvafen.client.fragment.sell.SizeSelectFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.BasicItem;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.event.ItemLikeStateChangedEvent;
import com.obvafen.client.model.merchantContacts.MerchantContact;
import com.obvafen.client.model.v2.Collection;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.PublicOffer;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.requests.SearchStatsRequest;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.CommentMentionTokenizer;
import com.obvafen.client.tool.CountryUtils;
import com.obvafen.client.tool.DiscountHelper;
import com.obvafen.client.tool.LoadingInterfaceImpl;
import com.obvafen.client.tool.MerchantContactsHelper;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.RibbonUtils;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.TextUtils;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.CategoryImageView;
import com.obvafen.client.view.DetailImageView;
import com.obvafen.client.view.ScrollResistentScrollView;
import com.obvafen.client.view.v2.CommentsView;
import com.obvafen.client.view.v2.CommonMessageView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvavo.common.location.ExtendedAddress;
import com.zenvavo.common.location.ReverseGeocoder;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

public class ItemDetailActivity extends AbstractIndexedActivity implements View.OnClickListener,
        DetailImageView.OnImageMeasuredListener, CommonMessageView.CommonMessageViewClickListener,
        TextUtils.MentionClickableSpanCallback, ConfirmationDialog.ConfirmationDialogListener, View.OnTouchListener {

	/**
	 * recordPageStart and recordPageFinish receive this URI with the item id appended as one extra
	 * path segment, so every loaded item is recorded under its own URI.
	 */
	private static final Uri BASE_ITEM_URI = Uri.parse("android-app://com.obvafen.client/https/marketplace.example/my/items/");

    /**
     * BUNDLE_ITEM_ID takes precedence over BUNDLE_HUMAN_ID in loadData; the human id is only used
     * to derive an id when no item id was passed.
     */
    public static final String BUNDLE_ITEM_ID = "bundle_item_id";
    public static final String BUNDLE_HUMAN_ID = "bundle_human_id";
    /**
     * Opens the mark-sold confirmation as soon as the item is loaded, but only when
     * BUNDLE_VIEW_TO_OPEN is absent (handleDeepLinks checks that first) and the item is not
     * already sold.
     */
    public static final String BUNDLE_REQUEST_MARK_AS_SOLD = "bundle_request_mark_as_sold";
    /**
     * Read in finishItemLoading for non-owners only: it opens the comment bar, focuses the input,
     * shows the keyboard and scrolls down. The intent is read again on every reload, so this
     * repeats on each reload.
     */
    public static final String BUNDLE_ITEM_ADD_COMMENT = "bundle_item_add_comment";
    /**
     * handleDeepLinks acts on the values "comments" and "edit_item" after a 500 ms delay and
     * ignores any other value.
     */
    public static final String BUNDLE_VIEW_TO_OPEN = "bundle_view_to_open";

    /**
     * Request codes passed to showConfirmDialog and handed back to onConfirm, where each selects
     * one server call. The unlist/list codes share a branch, as do the sold/unsold codes; the
     * direction is taken from the item's current state, not from the code.
     */
    private static final int REQUEST_REPORT_ITEM = 1;
    private static final int REQUEST_UNLIST_ITEM = 2;
    private static final int REQUEST_LIST_ITEM = 3;
    private static final int REQUEST_SOLD_ITEM = 4;
    private static final int REQUEST_UNSOLD_ITEM = 5;

    // item states
    private static final int STATE_AVAILABLE = 0;
    /**
     * Compared with item.getState(). Any other value counts as neither: updateMenuVisibility hides
     * both mark entries, finishItemLoading treats it as not sold, and the sold/unsold handlers
     * open the make-available dialog.
     */
    private static final int STATE_SOLD = 1;

    /**
     * Activity-result codes. REQUEST_BIDDING_FLOW and REQUEST_MY_ORDERS have no branch of their
     * own in onActivityResult, so a RESULT_OK from either falls into the final branch and reloads
     * the item. REQUEST_LOGIN finishes this screen whatever the result.
     */
    private static final int REQUEST_BIDDING_FLOW = 10045;
    private static final int REQUEST_MY_ORDERS = 1101;
    private static final int REQUEST_EDITED_ITEM = 199;
    private static final int REQUEST_LOGIN = 1495;

	/**
	 * Its visibility is changed from several paths: hidden when the comment bar opens, when the
	 * item is unlisted and when insta-buy is offered, and shown again after a non-owner posts a
	 * comment. showMakeOfferInput(true) hides it.
	 */
	private View makeOfferControl;

    private ViewPager viewPager;
    private CircleIndicator titleIndicator;

	/**
	 * Used only when the item has exactly one image; with two or more images the pager is used
	 * instead. Its measured height sizes the unlisted banner through onImageMeasured.
	 */
	private DetailImageView itemImage;
	private TextView itemTitle;
    private TextView newBannerView;
	private TextView itemDescription;
    private ViewGroup itemHashTags;
	private TextView itemPrice;
	private TextView itemUnlistedStateMessage;
	private TextView sellerName;
	private TextView sellerListedItemsCount;
	/**
	 * fullScroll(FOCUS_DOWN) on this view is how the comments are reached after a delay.
	 */
	private ScrollResistentScrollView scroll;
	private View unlistedBanner;
	private View hideCommentBarButton;
	private Button writeCommentButton;
	private View itemSoldBanner;
    private View relistItemContainer;

    private View meetUpContainer;
    private View shippingContainer;
    private TextView shippingCostTitle;
    private TextView shippingCostTextView;
    private TextView meetUpTextView;
    private View meetUpTitle;
	private View meetUpLoadingIndicator;
	private View newMessageBar;
	/**
	 * Gets @-mention suggestions from CommentFieldMentionAdapter, split into tokens by
	 * CommentMentionTokenizer. With a threshold of 1, suggestions start after the first typed
	 * character of a token.
	 */
	private MultiAutoCompleteTextView messageText;
	private View itemUnlistedBar;
	private CommentsView commentsView;
	
    /**
     * Its field initializers call findViewById, so onCreate creates it only after setContentView.
     */
    private ViewsState viewsState;

    /**
     * Null until the first load completes. setItem assigns it, and the edited-item branch of
     * onActivityResult replaces it. Most click handlers dereference it without a null check.
     */
    private Item item;
    /**
     * Stored on the first onCreateOptionsMenu call. checkIfSelfProfile and updateMenuVisibility do
     * nothing while it is null, so menu state set before the menu exists is applied when the menu
     * is created.
     */
    private Menu mainMenu;

	/**
	 * Either comes from the intent, is derived from itemHumanId in loadData, or is replaced by the
	 * new id returned from a relist.
	 */
	private String itemId;
	private String itemHumanId;

	private ImageView userProfileImage;
	
	private View topContainer;
	private View bottomContainer;
	private View makeOfferBar;

    private View retailPriceContainer;
    private TextView retailPrice;
    private TextView retailPriceDifference;
    private RatingBar sellerRating;
    private TextView mSellerNoRating;
    private TextView sellerRatingNumber;
    private CategoryImageView brandImage;
    private TextView likesCounter;
    private TextView commentsCounter;
    private TextView protectionDescription;
    private TextView offersCount;
    private View offersCountView;
    private View firstButtonContainer;
    private TextView firstButtonText;
    private View secondButtonContainer;
    private TextView secondButtonText;
    private View instaBuyContainer;
    private TextView titleShippingOrMeetup;
    /**
     * Set in likeItem and cleared by either web callback. The like button click is ignored while
     * it is true, so at most one like request from this screen is in flight.
     */
    private boolean likeItemInProgress;

    /**
     * Similar items are requested with Range(0, 5), but at most four cards are drawn; a fifth
     * returned item is what makes the "see more" button appear.
     */
    private static final int MAX_SIMILAR_ITEMS_COUNT = 5;
    private View similarItemsContainer;
    private Button similarItemsSeeMoreButton;
    private TextView similarItemsLabel;
    private ViewGroup similarItemsFirstColumn;
    private ViewGroup similarItemsSecondColumn;

    /**
     * A single listener shared by every similar-item card; it also holds the ids of likes still in
     * flight.
     */
    private SimilarItemsHelper similarItemsHelper = new SimilarItemsHelper();

    /**
     * Assigned in setBottomBar only for a non-owner when insta-buy is not shown. setCallMeButton
     * and the direct-message click listener read it, so those must run after the assignment.
     */
    private MerchantContactsHelper merchantContactsHelper;

    /**
     * Use this method to open a ItemDetailActivity screen
     * 
     * @param context
     *            the activity that starts this screen
     * @param itemId
     *            the id of the item you want to see details
     * @param extras
     *            optional extras
     */
    public static void openItemDetails(Context context, String itemId, Bundle extras) {
        // putExtras runs after the id is set, so an extras bundle that also holds BUNDLE_ITEM_ID
        // replaces the itemId argument.
        Intent intent = new Intent(context, ItemDetailActivity.class);
        intent.putExtra(ItemDetailActivity.BUNDLE_ITEM_ID, itemId);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Use this method to open a ItemDetailActivity screen
     * 
     * @param context
     *            the activity that starts this screen
     * @param itemId
     *            the id of the item you want to see details
     */
    public static void openItemDetails(Context context, String itemId) {
        // With null extras, only the item id is put into the intent.
        openItemDetails(context, itemId, null);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is inflated on every call. The first call hides the owner-only group and stores
        // the menu, which usually comes before the item is loaded. Later calls rerun
        // checkIfSelfProfile against the stored mainMenu.
        getMenuInflater().inflate(R.menu.detail_page_menu, menu);

        if(mainMenu == null) {
            menu.setGroupVisible(R.id.menu_group_self, false);
            mainMenu = menu;
        } else {
            checkIfSelfProfile(item);
        }
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before every findViewById below; otherwise every lookup returns null.
		setContentView(R.layout.fragment_item_detail_v3);

		// The action bar may be absent depending on the theme, hence the null check before styling
		// the back arrow.
		if(getSupportActionBar() != null) {
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    getSupportActionBar().setIcon(R.drawable.transparent);
		    getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_shadow);
		}

        // Feeds mention suggestions to messageText through setAdapter below.
        CommentFieldMentionAdapter commentMentionAdapter = new CommentFieldMentionAdapter(this);

        meetUpContainer = findViewById(R.id.meet_up_container);
        shippingContainer = findViewById(R.id.shipping_cost_container);
		
		scroll = (ScrollResistentScrollView) findViewById(R.id.detail_scroll);

		itemImage = (DetailImageView) findViewById(R.id.image);
		// The callback passes the image's measured height to onImageMeasured, which gives the
		// unlisted banner the same height.
		itemImage.setOnImageMeasuredListener(this);
        itemImage.setOnClickListener(this);

		itemTitle = (TextView) findViewById(R.id.item_title);
		newBannerView = (TextView) findViewById(R.id.new_banner);
		itemDescription = (TextView) findViewById(R.id.item_description);
        itemHashTags = (ViewGroup) findViewById(R.id.item_hashtags);
		itemPrice = (TextView) findViewById(R.id.price);

        shippingCostTextView = (TextView) findViewById(R.id.shipping_cost);
        shippingCostTitle = (TextView) findViewById(R.id.shipping_title);
		titleShippingOrMeetup = (TextView) findViewById(R.id.txt_shipping_or_meetup);
		
		meetUpTextView = (TextView) findViewById(R.id.meet_up_point);
		itemUnlistedStateMessage = (TextView) findViewById(R.id.unlisted_message);

        sellerRating = (RatingBar) findViewById(R.id.seller_rating);
        mSellerNoRating = (TextView) findViewById(R.id.seller_no_rating);
		sellerRatingNumber = (TextView) findViewById(R.id.seller_rating_number);
		sellerName = (TextView) findViewById(R.id.txt_seller_name);
		sellerName.setOnClickListener(this);

		sellerListedItemsCount = (TextView) findViewById(R.id.seller_listing);
		commentsView = (CommentsView) findViewById(R.id.comments_view);

        // The activity handles comment avatar and author taps through onViewClicked, and mention
        // links through onLinkClicked.
        commentsView.setListener(this);
        commentsView.setMentionListener(this);
        messageText = (MultiAutoCompleteTextView) findViewById(R.id.message_text);
        messageText.setAdapter(commentMentionAdapter);
        // CommentTextWatcher detaches itself after its first effective change, so the buyer-typing
        // analytics event is sent at most once for this activity instance.
        messageText.addTextChangedListener(new CommentTextWatcher());
        messageText.setTokenizer(new CommentMentionTokenizer());
        messageText.setThreshold(1);

		unlistedBanner = findViewById(R.id.unlisted_banner);
		hideCommentBarButton = findViewById(R.id.add_comment_cancel_button);

		itemSoldBanner = findViewById(R.id.item_sold_banner);
        relistItemContainer = findViewById(R.id.relist_item_container);

		userProfileImage = (ImageView) findViewById(R.id.user_profile_pic);
        userProfileImage.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.pager);
		writeCommentButton = (Button) findViewById(R.id.item_comment_button);
		
		// All these views route to the single onClick switch, which tells them apart by view id.
		findViewById(R.id.button_add_to_wishlist).setOnClickListener(this);
		findViewById(R.id.like_button).setOnClickListener(this);

        findViewById(R.id.item_add_comment_button).setOnClickListener(this);
        findViewById(R.id.offers_count_remove).setOnClickListener(this);
        findViewById(R.id.offers_count_button).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.send_message_button).setOnClickListener(this);
		findViewById(R.id.txt_report_item).setOnClickListener(this);
		findViewById(R.id.txt_share_item).setOnClickListener(this);
        findViewById(R.id.txt_mark_as_sold).setOnClickListener(this);
        findViewById(R.id.protection_learn_more).setOnClickListener(this);
        findViewById(R.id.item_comment_button).setOnClickListener(this);
        findViewById(R.id.txt_no_comments).setOnClickListener(this);
        relistItemContainer.setOnClickListener(this);

		// The banner is clickable for any viewer, but onClick acts only when the item is hidden by
		// an admin.
		unlistedBanner.setOnClickListener(this);
		hideCommentBarButton.setOnClickListener(this);

		topContainer = findViewById(R.id.image_container);
		bottomContainer = findViewById(R.id.bottom_container); 
		makeOfferBar = findViewById(R.id.make_offer_bar);
		makeOfferControl = findViewById(R.id.make_offer_controls);

        instaBuyContainer = findViewById(R.id.insta_buy_layout);

		newMessageBar = findViewById(R.id.send_message_bar);

		meetUpLoadingIndicator = findViewById(R.id.meet_up_point_indicator);

		meetUpTitle = findViewById(R.id.meet_up_title);

		itemUnlistedBar = findViewById(R.id.item_unlisted);
		
		// Read before loadData; either id may be null, and loadData decides which one is used.
		itemId = getIntent().getStringExtra(BUNDLE_ITEM_ID);
        itemHumanId = getIntent().getStringExtra(BUNDLE_HUMAN_ID);
        // Must be created after setContentView because ViewsState looks its buttons up while it is
        // being constructed.
        viewsState = new ViewsState();

        titleIndicator = (CircleIndicator) topContainer.findViewById(R.id.line_page_indicator);

        retailPriceContainer = findViewById(R.id.retail_price_container);
        retailPrice = (TextView) findViewById(R.id.retail_price);
        retailPriceDifference = (TextView) findViewById(R.id.retail_price_diffrence);

        brandImage = (CategoryImageView) findViewById(R.id.item_brand);
        likesCounter = (TextView) findViewById(R.id.likes_count);
        commentsCounter = (TextView) findViewById(R.id.comments_count);

        protectionDescription = (TextView) findViewById(R.id.protection_description);

        offersCount = (TextView) findViewById(R.id.offers_count);
        offersCountView = findViewById(R.id.offers_count_container);

        firstButtonContainer = findViewById(R.id.first_button);
        firstButtonText = (TextView) findViewById(R.id.first_button_text);
        secondButtonContainer = findViewById(R.id.second_button);
        secondButtonText = (TextView) findViewById(R.id.second_button_text);

        // similar items
        similarItemsContainer = findViewById(R.id.similar_item_container);
        similarItemsSeeMoreButton = (Button) findViewById(R.id.see_more_button);
        similarItemsLabel = (TextView) findViewById(R.id.similar_items_label);
        similarItemsFirstColumn = (ViewGroup) findViewById(R.id.first_similar_items_column);
        similarItemsSecondColumn = (ViewGroup) findViewById(R.id.second_similar_items_column);
        similarItemsSeeMoreButton.setOnClickListener(this);
        // The similar-items section stays hidden until setSimilarItems receives at least two
        // items.
        similarItemsSeeMoreButton.setVisibility(View.GONE);
        similarItemsContainer.setVisibility(View.GONE);

        similarItemsLabel.setVisibility(View.GONE);

        // Starts the first fetch; all content views are filled later, in setItem, when the
        // response arrives.
        loadData();
	}

	@Override
    public void onStart() {
        super.onStart();
        
    }

    @Override
    public void onStop() {
        super.onStop();

        // item is null if the first load never finished, so a page finish is recorded only for an
        // item that had its page start recorded in setItem.
        if (item != null) {
            recordPageFinish(item.getName(), BASE_ITEM_URI.buildUpon().appendPath(item.getItemID()).build());
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        
        // The last-open time is read twice; the null check guards only the first read.
        if(PreferencesHelper.getAppLastOpenTime(this) != null) {
            long sessionStart = PreferencesHelper.getAppLastOpenTime(this).getTime();
            long now = new Date().getTime();
            // The absolute difference in milliseconds is divided by 1440 and compared with the
            // overlay delay: a difference of 2,880,000 ms gives 2000. When that reaches the delay,
            // the server decides through fireOverlay whether the overlay is shown.
            long deltaInMinutes = Math.abs(sessionStart - now) / (60 * 24);
            int rateUsDelay = OverlayManager.getInstance(this).getDelayForOverlay("rateus");
            
            if(deltaInMinutes >= rateUsDelay) {
                OverlayManager.getInstance(this).fireOverlay(this, "rateus", new DataRequestCallback<JSONObject>() {

                    @Override
                    public void onWebServiceResult(JSONObject result) {
                        // The overlay opens only when the server answers with "show" set to true;
                        // a failed request shows nothing.
                        if(result.optBoolean("show")) {
                            RateUsOverlayActivity.openRateUsOverlayActivity(ItemDetailActivity.this, getString(R.string.screen_item));
                        }
                    }

                    @Override
                    public void onWebServiceException(Exception ex) {
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home and edit branches report the event as handled; the list and sold branches
        // show their dialog but still return false.
        boolean result = false;
        if(item.getItemId() == android.R.id.home) {
            // Calls the base back handling directly, so Up behaves like the hardware back button.
            super.onBackPressed();
            result = true;
        } else if(item.getItemId() == R.id.menu_item_edit) {
            openEditItem();
            result = true;
        } else if(item.getItemId() == R.id.menu_item_unlist || item.getItemId() == R.id.menu_item_relist) {
            if(this.item.isPubliclyVisible()) {
                showConfirmDialog(getString(R.string.detail_unlist), getString(R.string.detail_confirm_unlist_item),
                        getString(R.string.confirm_dialog_confirm), REQUEST_UNLIST_ITEM, this);
            } else {
                showConfirmDialog(getString(R.string.detail_make_available), getString(R.string.detail_confirm_list_item),
                        getString(R.string.confirm_dialog_confirm), REQUEST_LIST_ITEM, this);

                // The relisted analytics event is sent when the dialog is shown, before and
                // whether or not the user confirms.
                AppEvent event = AppEvent.createEvent(R.string.analytics_event_relisted_item, getApplicationContext());
                event.addEventParameter("category", this.item.getCategory());
                event.addEventParameter("price", this.item.getPrice().toJson().toString());
                event.addEventParameter("title", this.item.getName());
                event.addEventParameter("shareURL", String.format(getString(R.string.item_details_share_url), this.item.getItemID()));

                AppEventManager.getInstance().createEvent(event);
            }
        } else if(item.getItemId() == R.id.menu_item_mark_sold || item.getItemId() == R.id.menu_item_mark_unsold) {
            // The current state decides the dialog: available asks to mark sold, and any other
            // state asks to make the item available again.
            if(this.item.getState() == STATE_AVAILABLE) {
                showConfirmDialog(getString(R.string.detail_mark_sold), getString(R.string.detail_confirm_mark_sold),
                        getString(R.string.confirm_dialog_confirm), REQUEST_SOLD_ITEM, this);
            } else {
                showConfirmDialog(getString(R.string.detail_make_available), getString(R.string.detail_confirm_list_item),
                        getString(R.string.confirm_dialog_confirm), REQUEST_UNSOLD_ITEM, this);
            }
        }
        
        return result;
    }

    private void loadData() {
		// A plain load always asks getItemV3 for fresh data.
		loadData(true);
    }

    private void loadData(boolean refresh) {
		// Hides the content and every bottom bar while the request runs; this is the boolean
		// overload, not the no-argument showData below. finishItemLoading shows things again after
		// setItem.
		showData(false);
		
		setLoading(true);
		showMakeOfferBar(false);
		showNewMessageBar(false);
		// showMakeOfferInput is inverted: passing false makes makeOfferControl visible.
		showMakeOfferInput(false);
		showSoldOutBar(false);

		// When an item id is present it takes precedence, and the human id is dropped. Otherwise
		// the id is the human id's last part, as DeepLinksHandler takes it: "red-dress-42" gives "42".
		if (itemId != null) {
            // Clearing the human id means every later reload, such as a retry or a relist result,
            // uses itemId alone.
            itemHumanId = null;
		} else if (itemHumanId != null) {
			// lastIndexOf returns -1 when there is no dash, so the whole string becomes the id:
			// "abc" gives "abc", and a trailing dash such as "dress-" gives "".
			itemId = itemHumanId.substring(itemHumanId.lastIndexOf('-') + 1);
		}

        // The callback ties loading and error UI to this activity; on retry it reloads with
        // refresh set to true.
        getWebService().getItemV3(itemId, refresh, new ActivityDataRequestCallback<Item>(this, this) {

            @Override
            public void onHandledWebServiceResult(Item data) {
                setItem(data);
            }

            @Override
            public void onRetryClicked() {
                loadData();
            }
        });
	}

    public Item getItem() {
        return item;
    }

    private void setItem(Item data) {
        // Dropping the old adapter removes the previous item's pages; setProductImage attaches a
        // new one only when there are two or more images.
        viewPager.setAdapter(null);
        // Recorded on every load, so a reload records another page start for the same item.
        recordPageStart(data.getName(), BASE_ITEM_URI.buildUpon().appendPath(data.getItemID()).build());

        item = data;

        // Similar items are requested only for a non-empty id. A failure is ignored and the
        // section stays hidden; the response can arrive at any point after this method returns.
        if(!android.text.TextUtils.isEmpty(data.getItemID())) {
            getWebService().getSimilarItems(data.getItemID(), new Range(0, MAX_SIMILAR_ITEMS_COUNT), new DataRequestCallback<ItemMetaList>() {
                @Override
                public void onWebServiceResult(ItemMetaList itemMetaList) {
                    setSimilarItems(itemMetaList.getItemMetas());
                }

                @Override
                public void onWebServiceException(Exception e) {

                }
            });
        }

        // item must already be assigned here, because changeState, isItemOwner and setBottomBar
        // read the field rather than the parameter.
        viewsState.changeState();
        checkIfSelfProfile(item);
        setSellerData(item);
        setInteraction(item);
        setCommentsList(item);
        setPrice(item);
        setBrandImage(item);
        setMeetUpAndShipping(item);
        initItemDetailSpecs(item);
        checkIfNew(item.getCreationDate());
        
        itemTitle.setText(item.getName());
        itemDescription.setText(item.getDescription());
        setOffersCount(item);

        // Reads the item field, so it must stay after the assignment above.
        setBottomBar();

        setPageFooter(item);
        setItemHashTags(item);

        // Only the seller sees the relist entry, and only while the item is not hidden by an
        // admin; buyers see the buyer version of the protection text.
        if(UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
            protectionDescription.setText(getString(R.string.item_details_payments_description));
            relistItemContainer.setVisibility(item.isHiddenByAdmin() ? View.GONE : View.VISIBLE);
        } else {
            protectionDescription.setText(getString(R.string.item_details_payments_description_buyer));
            relistItemContainer.setVisibility(View.GONE);
        }

        setProductImage(item);
		updateUnlistedBannerState();
		
		// Display information and enable buttons
		showData();
		handleDeepLinks();
        
        if(UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
            AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_my_item);
        } else {
            AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_item);
        }

        // revealViews receives the sections top to bottom, in the order built by
        // retrieveOrderOfViewsToShow.
        revealViews(retrieveOrderOfViewsToShow());
    }

    private void setItemHashTags(Item item) {
        // removeAllViews runs only inside this branch, so an item without hashtags leaves the tag
        // row as it was.
        if (item.hasHashtags()) {
            final Resources resources = getResources();
            // One listener serves every tag view; it reads the hashtag, without its '#', from the
            // view's tag.
            final View.OnClickListener hashTagClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearchScreen((String) v.getTag());
                }
            };

            // A single LayoutParams instance is shared by all tag views; its 15 right margin is in
            // raw pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 15;

            itemHashTags.removeAllViews();

            for (String hashtag : item.getHashtags()) {
                TextView hashTagTextView = new TextView(this);
                hashTagTextView.setText(String.format("#%s", hashtag));
                hashTagTextView.setTextColor(resources.getColor(R.color.links_text_color));
                hashTagTextView.setLayoutParams(layoutParams);
                hashTagTextView.setTag(hashtag);
                hashTagTextView.setOnClickListener(hashTagClickListener);
                hashTagTextView.setSingleLine(true);

                itemHashTags.addView(hashTagTextView);
            }

            // Requests a new layout after the children are added so the row is measured again.
            itemHashTags.invalidate();
            itemHashTags.requestLayout();
        }
    }

    private void openSearchScreen(String hashTag) {
        // The search is limited to the user's country plus the tapped hashtag and is passed as a
        // serializable extra under "bundle_key_custom_search".
        Search hashTagSearch = new Search();
        hashTagSearch.addCountry(Utils.getUserCountry(this));
        hashTagSearch.addHashtag(hashTag);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_key_custom_search", hashTagSearch);

        NewSearchActivity.showSearch(this, bundle);
    }

    private void setPageFooter(Item item) {
        // Three exclusive cases: not public hides the offer controls; the owner gets the mark-sold
        // / make-available link; anyone else gets the report link.
        itemUnlistedBar.setVisibility(item.isPubliclyVisible() ? View.GONE : View.VISIBLE);
        if(!item.isPubliclyVisible()) {
            makeOfferControl.setVisibility(View.GONE);
        } else if(isItemOwner()) {
            // MARK_AS_SOLD
            final TextView markItemAsSold = (TextView) findViewById(R.id.txt_mark_as_sold);
            // The link text follows the state, so the same view toggles between marking the item
            // sold and making it available.
            if(item.getState() == STATE_AVAILABLE) {
                markItemAsSold.setText(R.string.detail_mark_sold);
            } else {
                markItemAsSold.setText(R.string.detail_make_available);
            }
            markItemAsSold.setVisibility(View.VISIBLE);
        } else {
            // REPORT
            final TextView reportItem = (TextView) findViewById(R.id.txt_report_item);
            reportItem.setVisibility(View.VISIBLE);
        }
    }

    private LinkedList<View> retrieveOrderOfViewsToShow() {
        // order of views to show
        LinkedList<View> viewsToShow = new LinkedList<View>();
        viewsToShow.addLast(findViewById(R.id.image_container));

        if(UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID()) && !item.isHiddenByAdmin()) {
            relistItemContainer.setVisibility(View.INVISIBLE);
            viewsToShow.addLast(relistItemContainer);
        }

        viewsToShow.addLast(findViewById(R.id.main_actions_container));
        viewsToShow.addLast(findViewById(R.id.divider_1));
        viewsToShow.addLast(findViewById(R.id.description_container));
        viewsToShow.addLast(findViewById(R.id.divider_2));
        viewsToShow.addLast(findViewById(R.id.protection_container));
        viewsToShow.addLast(findViewById(R.id.divider_3));
        viewsToShow.addLast(findViewById(R.id.user_info_container));
        viewsToShow.addLast(findViewById(R.id.delivery_layout));
        viewsToShow.addLast(findViewById(R.id.details));
        viewsToShow.addLast(findViewById(R.id.comments_view));
        viewsToShow.addLast(findViewById(R.id.similar_item_container));

        return viewsToShow;
    }

    private void showData() {
        // setUserProfileImage ends in finishItemLoading, so this call also triggers the bottom-bar
        // setup.
        topContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        setUserProfileImage(item);
    }

    private void setUserProfileImage(Item item) {
        // Each of the three paths (no picture, load failed, image ready) reaches finishItemLoading
        // exactly once.
        if(item.getSeller() != null && item.getSeller().getProfilePicture() != null) {
            Glide.with(getApplicationContext())
                    .load(item.getSeller().getProfilePicture())
                    .asBitmap()
                    .centerCrop()
                    .animate(R.anim.abc_fade_in)
                    .into(new BitmapImageViewTarget(userProfileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The bitmap is wrapped in a rounded drawable with a corner radius
                            // equal to the view width, which is at least half the side of a square
                            // avatar, so it is drawn as a circle.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCornerRadius(userProfileImage.getLayoutParams().width);
                            circularBitmapDrawable.setAntiAlias(true);
                            userProfileImage.setImageDrawable(circularBitmapDrawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // The base class runs first so Glide's target handles its own state
                            // before the bar setup.
                            super.onLoadFailed(e, errorDrawable);
                            finishItemLoading();
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            finishItemLoading();
                        }
                    });
        } else {
            finishItemLoading();
        }
    }

    private void finishItemLoading() {
        // Non-owners get their bar after a 500 ms delay. If the item is not sold and the user has
        // a bidding, they get the comment bar plus the offers bar; if not sold with no bidding,
        // the make-offer bar; if sold, the sold banner.
        if(!UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(item.getState() != STATE_SOLD) {
                        if(item.getUserBidding() != null && item.getUserBidding().size() > 0) {
                            addNewComment();
                            setOffersReceivedBarVisible(true);
                        } else {
                            showMakeOfferBar(true);
                        }
                    } else {
                        showSoldOutBar(true);
                    }
                    // The cancel-comment button is hidden in the same cases in which the
                    // make-offer bar was not shown, so there is no offer bar for swapBottomBars to
                    // return to.
                    hideCommentBarButton.setVisibility(item.getState() == STATE_SOLD ||
                            (item.getUserBidding() != null && item.getUserBidding().size() > 0) ? View.GONE : View.VISIBLE);

                    // Honours BUNDLE_ITEM_ADD_COMMENT for buyers; the keyboard is shown directly,
                    // and scrollToComments shows it again after its own delay.
                    if(getIntent() != null && getIntent().getBooleanExtra(BUNDLE_ITEM_ADD_COMMENT, false)) {
                        addNewComment();
                        messageText.requestFocus();
                        com.zenvavo.common.util.Utils.showKeyboard(messageText);
                        scrollToComments(true);
                    }
                }
            }, 500);

        } else {
            // Owners get no delay: a sold item shows the banner and hides the offers bar, and any
            // other state opens the comment bar directly.
            if(item.getState() == STATE_SOLD) {
                showSoldOutBar(true);
                setOffersReceivedBarVisible(false);
            } else {
                addNewComment();
            }
        }
        // This is the boolean overload, which undoes the showData(false) made in loadData.
        showData(true);
    }

    private void handleDeepLinks() {
        if(getIntent() != null) {
            // BUNDLE_VIEW_TO_OPEN takes precedence; the mark-sold request is considered only when
            // it is absent.
            if(getIntent().hasExtra(BUNDLE_VIEW_TO_OPEN)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms later, so isFinishing keeps it from acting on a screen that
                        // is closing. Values other than "comments" and "edit_item" are ignored.
                        if (getIntent().getStringExtra(BUNDLE_VIEW_TO_OPEN).equals("comments") && !isFinishing()) {
                            scrollToComments(true);
                        } else if(getIntent().getStringExtra(BUNDLE_VIEW_TO_OPEN).equals("edit_item") && !isFinishing()) {
                            openEditItem();
                        }
                    }
                }, 500);
            } else if(getIntent().getBooleanExtra(BUNDLE_REQUEST_MARK_AS_SOLD, false) && item.getState() != STATE_SOLD) {
                showConfirmDialog(getString(R.string.detail_mark_sold), getString(R.string.detail_confirm_mark_sold),
                        getString(R.string.confirm_dialog_confirm), REQUEST_SOLD_ITEM, this);
            }
        }
    }

    /**
     * onActivityResult has no named branch for this code, so a RESULT_OK from the edit screen
     * falls into the final branch and reloads the item.
     */
    private static final int REQUEST_DETAIL_PAGE_EDIT = 13302;
    private void openEditItem() {
        // Sold items cannot be edited; the user gets a toast instead of the sell screen.
        if(item.getState() == STATE_SOLD) {
            Toast.makeText(this, R.string.item_details_edit_error, Toast.LENGTH_SHORT).show();
        } else {
            Intent enterItemDetailsIntent = new Intent(this, SellActivity.class);
            enterItemDetailsIntent.putExtra("bundle_key_edit_item", item);
            startActivityForResult(enterItemDetailsIntent, REQUEST_DETAIL_PAGE_EDIT);
        }
    }

    /**
     * A RESULT_OK for this code may carry a new item id, which onActivityResult uses for the
     * reload.
     */
    private static final int REQUEST_ITEM_DETAIL_PAGE_RELIST = 13303;
    private void openItemRelist() {
        // Opens the sell screen in relist mode without checking the state; the relist click
        // handler checks isRecreatable first.
        Intent relistItemIntent = new Intent(this, SellActivity.class);
        relistItemIntent.putExtra("bundle_key_relist_item", item);
        startActivityForResult(relistItemIntent, REQUEST_ITEM_DETAIL_PAGE_RELIST);
    }

	private void scrollToComments(final boolean sendNewMessage) {
		// Runs 500 ms later on the scroll view. fullScroll(FOCUS_DOWN) goes to the page bottom,
		// where the comments sit just above the similar-items section.
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
				// Focus and the implicit keyboard are requested only when the caller wants a new
				// comment typed; the comments-counter click passes false.
				if(sendNewMessage) {
				    messageText.requestFocus();
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.showSoftInput(messageText, InputMethodManager.SHOW_IMPLICIT);
		        }
			}
		}, 500);
	}
	
	
    private void addNewComment() {
        // Switches to the comment bar at once, without the slide animation used by swapBottomBars.
        makeOfferControl.setVisibility(View.GONE);
        showNewMessageBar(true);
    }

    private void setCommentsList(Item item) {

        // Calls run in the order setItem, refresh, setItems, prepare. Messages are passed only
        // when the comments object is a CommentsCollection; any other type, or null (instanceof is
        // false for null), passes null.
        commentsView.setItem(item);
        commentsView.refresh();

        if (item.getComments() instanceof Collection.CommentsCollection) {
            commentsView.setItems(item.getComments().getMessages());
        } else {
            commentsView.setItems(null);
        }

        commentsView.prepare();
    }

    private void updateUnlistedBannerState() {
        if(item != null) {
            // An admin-hidden item gets its own message at text size 20 (sp by default). Nothing
            // resets this text if a later state is not admin-hidden.
            if(item.isHiddenByAdmin()) {
                itemUnlistedStateMessage.setText(R.string.item_details_state_hidden_by_admin);
                itemUnlistedStateMessage.setTextSize(20);
            }

            // The banner is shown only to the owner, and only while the item is not public.
            unlistedBanner.setVisibility(isItemOwner() && !item.isPubliclyVisible() ? View.VISIBLE : View.GONE);
        }
    }

    private void setProductImage(Item item) {
        // A null or empty image list changes nothing, so both views keep whatever visibility they
        // had.
        if (item.getImages() != null && item.getImages().size() > 0) {
            // INVISIBLE rather than GONE keeps the space, so the pager and the single image share
            // one slot: one image shows itemImage, two or more show the pager.
            viewPager.setVisibility(item.getImages().size() > 1 ? View.VISIBLE : View.INVISIBLE);
            itemImage.setVisibility(item.getImages().size() > 1 ? View.INVISIBLE : View.VISIBLE);
            if(item.getImages().size() == 1) {
                String image = item.getImages().get(0);
                Glide.with(getApplicationContext())
                        .load(image)
                        .animate(R.anim.abc_fade_in)
                        .into(itemImage);
            } else if(item.getImages().size() > 1) {
                SlidingImagesPagerAdapter viewPagerAdapter =
                        new SlidingImagesPagerAdapter(this, item, this, this);
                viewPager.setAdapter(viewPagerAdapter);
			    viewPager.setCurrentItem(0);
                titleIndicator.setViewPager(viewPager);
                // The indicator watches the adapter, so its dots follow any change in the page
                // count.
                viewPagerAdapter.registerDataSetObserver(titleIndicator.getDataSetObserver());
            }
        }
    }

    private void setPrice(Item item) {
        // The selling price is always shown. The retail row appears only when a retail price
        // exists and is above zero, struck through, with the discount percentage beside it.
        itemPrice.setText(item.getPrice().getReadablePrice());
        if(item.hasRetailPrice() && item.getRetailPrice().getAmount().compareTo(BigDecimal.ZERO) > 0) {
            retailPriceContainer.setVisibility(View.VISIBLE);
            retailPrice.setText(item.getRetailPrice().getReadablePrice());
            retailPrice.setPaintFlags(retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            int percentage = DiscountHelper.getDiscountPercent(item.getPrice(), item.getRetailPrice());

            // DiscountHelper's whole-number result gets a percent sign: 30 becomes "30%". There is
            // no else branch, so the retail row keeps its previous visibility when the condition
            // fails.
            retailPriceDifference.setText(Integer.toString(percentage) + "%");
        }
    }

    private void setBrandImage(Item item) {
        // A null or empty brand skips the logo. The brand is appended to the image base URL
        // without encoding, and any exception thrown while the request is set up is swallowed.
        if(item.getBrand() != null && item.getBrand().length() != 0) {
            try {
                String brandImageURL = "https://cover-pics-cdn.marketplace.example/brands/" + item.getBrand();
                Glide.with(getApplicationContext())
                        .load(brandImageURL)
                        .animate(R.anim.abc_fade_in)
                        .into(brandImage);
                // The brand is also kept as a tag, but the item_brand click branch reads
                // item.getBrand() instead.
                brandImage.setTag(R.id.view_metas, item.getBrand());
                brandImage.setOnClickListener(this);
            } catch(Exception ignored) { }
        }
    }

    private void checkIfSelfProfile(Item item) {
        // The owner-only group is visible only when an item is loaded and the viewer is its
        // seller; the individual entries are then refined by updateMenuVisibility.
        if(mainMenu != null) {
            mainMenu.setGroupVisible(R.id.menu_group_self, item != null &&
                    UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID()));
            updateMenuVisibility();
        }
    }

    @SuppressLint({"InlinedApi", "RtlHardcoded"})
    private void setMeetUpAndShipping(Item item) {
        // The shipping cost is wrapped in a Price that uses the item price's currency, so both
        // amounts are formatted the same way.
        Price shippingPrice = new Price();
        shippingPrice.setAmount(item.getShippingCost());
        shippingPrice.setCurrency(item.getPrice().getCurrency());

        shippingCostTitle.setText(getString(R.string.item_details_shipping, CountryUtils.getFullCountryName(this, item.getSeller().getCountry())));
        // compareTo ignores the BigDecimal scale, so both 0 and 0.00 show the "free" label, where
        // equals would only match an identical scale.
        shippingCostTextView.setText(item.getShippingCost().compareTo(BigDecimal.ZERO) == 0
                ? getString(R.string.list_item_price_free)
                : shippingPrice.getReadablePrice());
        shippingContainer.setVisibility(item.isWithShipping() ? View.VISIBLE : View.GONE);


		// The meet-up block needs both a location and meet-up enabled; the "shipping or meet-up"
		// label appears only when shipping is offered as well.
		meetUpContainer.setVisibility(item.hasLocation() && item.isMeetup() ? View.VISIBLE : View.GONE);
		titleShippingOrMeetup.setVisibility(item.isWithShipping() && item.hasLocation() && item.isMeetup() ? View.VISIBLE : View.GONE);

        // While the reverse geocoding runs, the title and text are hidden and a spinner is shown,
        // and the delivery row becomes clickable so it can open the map in onClick.
        if (item.hasLocation() && item.isMeetup()) {
            meetUpTitle.setVisibility(View.GONE);
            meetUpTextView.setVisibility(View.GONE);
            meetUpLoadingIndicator.setVisibility(View.VISIBLE);
            findViewById(R.id.delivery_layout).setOnClickListener(this);

            // The lookup is asynchronous. A null result shows the "not available" string instead
            // of a city, and any exception in the callback is printed and logged to Crashlytics.
            getGeocoder().fromLatLngAsync(item.getLocation().getLat(), item.getLocation().getLng(),
                    new ReverseGeocoder.ReverseGeocoderListener() {

                        @Override
                        public void onAddressResult(ExtendedAddress result) {
                            if(meetUpTextView != null) {
                                try {
                                    meetUpTitle.setVisibility(View.VISIBLE);
                                    meetUpTextView.setVisibility(View.VISIBLE);
                                    meetUpLoadingIndicator.setVisibility(View.GONE);

                                    String formattedAddress;
                                    if (result != null) {
                                        formattedAddress = getGeocoder().getFormattedCity(result);
                                    } else {
                                        formattedAddress = getString(R.string.common_na);
                                    }

                                    SpannableString spannableString = new SpannableString(formattedAddress);
                                    // The whole city text is underlined, marking the row that the
                                    // delivery click opens in the map.
                                    spannableString.setSpan(new UnderlineSpan(), 0, formattedAddress.length(), 0);
                                    meetUpTextView.setText(spannableString);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Crashlytics.logException(ex);
                                }
                            }
                        }
                    });
		}
	}

    private void setSellerData(Item item) {
        sellerName.setText(item.getSeller().getName());
		// The seller's listing count is formatted into a localized template.
		sellerListedItemsCount.setText(String.format(getString(R.string.item_details_seller_listings),
                item.getSeller().getNumberOfListedItems()));
        // Null rating stats leave both the stars and the no-rating label as they are. A count of
        // zero shows the no-rating label. Otherwise the stars and count are shown, and touching
        // the rating row opens feedback through onTouch.
        if(item.getSeller().getRatingStats() != null) {
            if (item.getSeller().getRatingStats().getCount() == 0) {
                mSellerNoRating.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rating_layout).setOnTouchListener(this);
                sellerRatingNumber.setVisibility(View.VISIBLE);
                sellerRating.setVisibility(View.VISIBLE);
                // The (int) cast truncates the average, so 4.7 becomes progress 4.
                sellerRating.setProgress((int) item.getSeller().getRatingStats().getAverage());
                sellerRatingNumber.setText(String.format(getString(R.string.item_details_user_rating_number), item.getSeller().getRatingStats().getCount()));
            }
        }
    }

    private void setBottomBar() {
        // Hidden for the owner and for sold items. For a buyer, insta-buy takes over when it is
        // enabled and the user's country code is "MY", hiding both the offer controls and the
        // offer bar.
        if(item.getState() != STATE_SOLD && !isItemOwner()) {
            makeOfferBar.setVisibility(View.VISIBLE);
            if(item.isInstaBuyEnabled() && Utils.getUserCountry(this).equals("MY")) {
                instaBuyContainer.setVisibility(View.VISIBLE);
                instaBuyContainer.setOnClickListener(this);

                makeOfferControl.setVisibility(View.GONE);
                makeOfferBar.setVisibility(View.GONE);
            } else {
                // A null helper counts as no contacts. Button choice: phone and messaging give
                // call plus direct message; phone only gives call plus negotiate; messaging only
                // gives direct message plus negotiate; no contacts give take-it plus negotiate.
                merchantContactsHelper = MerchantContactsHelper.from(this, item.getSeller().getMerchantContacts());
                if(merchantContactsHelper != null && !merchantContactsHelper.isEmpty()) {
                    if (merchantContactsHelper.hasPhoneNumber()) {
                        setCallMeButton(firstButtonContainer, firstButtonText);
                        
                        if(merchantContactsHelper.hasMessagingContacts()){
                            setDirectMessageButton(secondButtonContainer, secondButtonText);
                        } else {
                            setNegotiatePriceButton(secondButtonContainer, secondButtonText, R.color.swipe_hint_dismiss_button_color);
                        }
                    } else if (merchantContactsHelper.hasMessagingContacts()) {
                        setDirectMessageButton(firstButtonContainer, firstButtonText);
                        setNegotiatePriceButton(secondButtonContainer, secondButtonText, R.color.swipe_hint_dismiss_button_color);
                    } else {
                        setTakeIteButton(firstButtonContainer, firstButtonText, R.color.obvafen_blue);
                        setNegotiatePriceButton(secondButtonContainer, secondButtonText, R.color.swipe_hint_dismiss_button_color);
                    }
                } else { // No contacts available
                    setTakeIteButton(firstButtonContainer, firstButtonText, R.color.obvafen_blue);
                    setNegotiatePriceButton(secondButtonContainer, secondButtonText, R.color.swipe_hint_dismiss_button_color);
                }
            }
        } else {
            // The owner or any viewer of a sold item gets no offer bar.
            makeOfferBar.setVisibility(View.GONE);
        }
    }

    private void setCallMeButton(View buttonContainer, TextView textView) {
        buttonContainer.setBackgroundColor(getResources().getColor(R.color.item_detail_call_color));
        textView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.telephone_icon), null, null, null);
        textView.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.item_left_icon_padding));
        textView.setText(R.string.item_details_call_seller);

        // The phone contact is looked up once, when the button is built, and the click only runs
        // its action and sends the called-seller analytics event.
        final MerchantContact phoneContact = merchantContactsHelper.getContactByType("phone");
        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneContact.performAction(ItemDetailActivity.this);

                AppEventManager.getInstance().sendScreenEvent(ItemDetailActivity.this,
                        R.string.analytics_event_called_seller);
            }
        });

    }
    
    private void setDirectMessageButton(View buttonContainer, TextView textView) {
        buttonContainer.setBackgroundColor(getResources().getColor(R.color.item_detail_direct_message_color));
        textView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.chat_icon), null, null, null);
        textView.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.item_left_icon_padding));
        textView.setText(R.string.item_details_direct_message);
        buttonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker receives the helper's selectable contacts under "ARG_CONTACTS"; they
                // are read from merchantContactsHelper when the button is clicked.
                ContactsPickerDialog dialog = new ContactsPickerDialog();
                Bundle args = new Bundle();
                args.putParcelableArrayList("ARG_CONTACTS",
                        merchantContactsHelper.getSelectableContacts());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), ContactsPickerDialog.class.getName());
            }
        });
    }
    
    private void setNegotiatePriceButton(View buttonContainer, TextView textView, int backgroundColor) {
        textView.setText(R.string.item_details_negotiate_price);
        buttonContainer.setBackgroundColor(getResources().getColor(backgroundColor));
        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches open the bidding flow. Only a first contact, when the user has no
                // bidding yet, also sends the chat-to-buy analytics event.
                if(item.getUserBidding() != null && item.getUserBidding().size() != 0) {
                    showSendOfferScreen();
                } else {
                    showSendOfferScreen();

                    AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_chat_to_buy, getApplicationContext());
                    AppEventManager.getInstance().createEvent(appEvent);
                }
            }
        });
    }
    
    private void setTakeIteButton(View buttonContainer, TextView textView, int backgroundColor) {
        textView.setText(R.string.item_details_take_it);
        // Clears any icon left on this shared button text by an earlier setCallMeButton or
        // setDirectMessageButton.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        buttonContainer.setBackgroundColor(getResources().getColor(backgroundColor));
        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bidding flow in direct-offer mode.
                showDirectOffer();
            }
        });
    }
    
    private void setInteraction(Item item) { 
		// Exactly one like uses the singular string; every other count, zero included, goes
		// through the plural template.
		likesCounter.setText(item.getLikeCount() == 1 ? getString(R.string.item_details_item_likes_count_one) :
                String.format(getString(R.string.item_details_item_likes_count), item.getLikeCount()));

        // Comments
        int commentsCount = 0;
        // The comment count is taken from item.getCommentsCount(), not from the list size, and
        // only when a messages list exists; otherwise it stays 0.
        if(item.getComments() != null && item.getComments().getMessages() != null) {
            commentsCount = item.getCommentsCount();
        }

		commentsCounter.setText(commentsCount == 1 ? getString(R.string.item_details_item_comments_count_one) :
                String.format(getString(R.string.item_details_item_comments_count), commentsCount));

        // The counter becomes clickable, scrolling to the comments, only when there is at least
        // one comment.
        if(commentsCount > 0) {
            commentsCounter.setOnClickListener(this);
        }
	}

	private void updateMenuVisibility() {
        if(this.item != null && mainMenu != null) {
            // Entries missing from the inflated menu come back null and are skipped. Unlist needs
            // the owner and a public item; relist, mark sold, mark unsold and edit also require
            // that the item is not hidden by an admin.
            MenuItem menuItemUnlist = mainMenu.findItem(R.id.menu_item_unlist);
            MenuItem menuItemRelist = mainMenu.findItem(R.id.menu_item_relist);
            MenuItem menuItemMarkSold = mainMenu.findItem(R.id.menu_item_mark_sold);
            MenuItem menuItemMarkUnsold = mainMenu.findItem(R.id.menu_item_mark_unsold);
            MenuItem menuItemEdit = mainMenu.findItem(R.id.menu_item_edit);

            if(menuItemUnlist != null) {
                menuItemUnlist.setVisible(isItemOwner() && this.item.isPubliclyVisible());
            }
            if(menuItemRelist != null) {
                menuItemRelist.setVisible(isItemOwner() && !this.item.isPubliclyVisible() &&
                        !this.item.isHiddenByAdmin());
            }
            if(menuItemMarkSold != null) {
                menuItemMarkSold.setVisible(isItemOwner() && this.item.getState() == STATE_AVAILABLE
                        && !this.item.isHiddenByAdmin());
            }
            if(menuItemMarkUnsold != null) {
                menuItemMarkUnsold.setVisible(isItemOwner() && this.item.getState() == STATE_SOLD
                        && !this.item.isHiddenByAdmin());
            }
            if(menuItemEdit != null) {
                menuItemEdit.setVisible(isItemOwner() && !this.item.isHiddenByAdmin());
            }
        }
	}

    private boolean isItemOwner() {
        // False before the first load, so owner-only UI stays off while item is null.
        return item != null && UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID());
    }

    private void swapBottomBars(final View hiding, final View appearing) {
        // The screen height is the slide distance, so each bar travels fully off or on screen.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        TranslateAnimation moveAnimationOut = new TranslateAnimation(0, 0, 0, size.y);
        moveAnimationOut.setDuration(500);
        // fillAfter keeps the end position, and the end listeners clear the animation so no
        // transform stays on the view afterwards.
        moveAnimationOut.setFillAfter(true);
        moveAnimationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiding.clearAnimation();
            }
        });
        hiding.startAnimation(moveAnimationOut);
        // Visibility switches right after the animations start: the leaving bar becomes GONE and
        // the arriving bar VISIBLE.
        hiding.setVisibility(View.GONE);
        appearing.setVisibility(View.VISIBLE);

        TranslateAnimation moveAnimationIn = new TranslateAnimation(0, 0, size.y, 0);
        moveAnimationIn.setDuration(500);
        moveAnimationIn.setFillAfter(true);
        moveAnimationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                appearing.clearAnimation();
            }
        });
        appearing.startAnimation(moveAnimationIn);

        // After the 500 ms slide, the keyboard follows whichever bar ended up visible: shown for
        // the comment bar, hidden otherwise.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(newMessageBar.getVisibility() == View.VISIBLE) {
                    messageText.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(messageText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 500);

    }

    private void showSoldOutBar(boolean show) {
		// Showing the banner hides the comment and offer bars; hiding the banner leaves those bars
		// as they are.
		if (show) {
			showNewMessageBar(false);
			showMakeOfferBar(false);
		}
		itemSoldBanner.setVisibility(show ? View.VISIBLE : View.GONE);

	}
	
	private void showNewMessageBar(boolean show) {
        newMessageBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showMakeOfferBar(boolean show) {
        // When showing, the bar is made visible before the slide in from 3000 px below. When
        // hiding, it slides down by 3000 px and is set GONE right after the animation starts.
        if(show) {
            makeOfferBar.setVisibility(View.VISIBLE);
        }

        TranslateAnimation anim = new TranslateAnimation(0, 0, !show ? 0 : 3000, show ? 0 : 3000);
        anim.setDuration(500);
        anim.setFillAfter(true);
        makeOfferBar.startAnimation(anim);

        if(!show) {
            makeOfferBar.setVisibility(View.GONE);
        }
	}

	private void showMakeOfferInput(boolean show) {
		// Inverted: true hides the offer controls and false shows them.
		makeOfferControl.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void setOffersReceivedBarVisible(boolean show) {
		offersCountView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

    private void showOffersScreen() {
        // Does nothing when the user has no bidding. The seller is sent to the orders screen for
        // this item, and a buyer to their bidding flow.
        if (item.getUserBidding() != null && item.getUserBidding().size() != 0) {
            if (UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
                MyOrdersActivity.openMyOrders(this, REQUEST_MY_ORDERS, item);
            } else {
                if(item.getUserBidding() != null) {
                    showSendOfferScreen();
                }
            }
        }
    }

    public void showSendOfferScreen() {
        // The first bidding's flow id continues an existing negotiation; null opens a new one.
        String biddingFlowID = null;
        if (item.getUserBidding() != null && item.getUserBidding().size() > 0) {
            biddingFlowID = item.getUserBidding().get(0).getBiddingFlowID();
        }

        BiddingFlowActivity.openBiddingFlow(biddingFlowID, item.buildItemMeta(), this, REQUEST_BIDDING_FLOW);
    }

    private void makeInstantOffer() {
        String biddingFlowID = null;
        if (item.getUserBidding() != null && item.getUserBidding().size() > 0) {
            biddingFlowID = item.getUserBidding().get(0).getBiddingFlowID();
        }

        Bundle args = new Bundle();
        // Same flow lookup as showSendOfferScreen, with the "instant_offer" flag set for the
        // bidding flow.
        args.putBoolean("instant_offer", true);
        BiddingFlowActivity.openBiddingFlow(biddingFlowID, item.buildItemMeta(), this, args, REQUEST_BIDDING_FLOW);
    }

    private void showDirectOffer() {
        String biddingFlowID = null;
        if (item.getUserBidding() != null && item.getUserBidding().size() > 0) {
            biddingFlowID = item.getUserBidding().get(0).getBiddingFlowID();
        }

        Bundle args = new Bundle();
        // Same as makeInstantOffer, with the "direct_offer" flag set instead.
        args.putBoolean("direct_offer", true);
        BiddingFlowActivity.openBiddingFlow(biddingFlowID, item.buildItemMeta(), this, args, REQUEST_BIDDING_FLOW);
    }

    private void sendNewMessage() {
        String comment = messageText.getText().toString();
        // Empty input gets a toast. Otherwise the keyboard is hidden and a blocking loading
        // message is shown while the comment is posted.
        if(!android.text.TextUtils.isEmpty(comment) && !android.text.TextUtils.isEmpty(comment.replace("\\s", "").trim())) {
            com.zenvavo.common.util.Utils.hideKeyboard(messageText);
            setLoading(true, true, getString(R.string.item_details_adding_comment));

            final Message.Comment comment1 = new Message.Comment();
            comment1.setPayload(messageText.getText().toString());
            getWebService().newComment(item.getItemID(), comment1,
                    new ActivityDataRequestCallback<String>(this, this) {
                        @Override
                        public void onHandledWebServiceResult(String data) {
                            // On success the item is marked as commented and the input is cleared.
                            // The new comment gets the current user as author, is marked read, is
                            // dated now and takes the id returned by the server, then is appended
                            // locally without a reload.
                            item.setCommented(true);
                            viewsState.changeState();
                            messageText.setText("");
                            comment1.setAuthor(BasicUser.createFrom(UserInfoManager.getInstance(getApplicationContext()).getUserProfile().getUser()));
                            comment1.setRead(true);
                            comment1.setUpdatedDate(new Date());
                            comment1.setMessageID(data);
                            commentsView.addItem(comment1);

                            // Owners and users with a bidding keep the comment bar unless the item
                            // is sold; any other buyer is switched back to the make-offer bar and
                            // its controls.
                            if (isItemOwner() || (item.getUserBidding() != null && item.getUserBidding().size() > 0)) {
                                if (item.getState() == STATE_SOLD) {
                                    showNewMessageBar(false);
                                }
                            } else {
                                showNewMessageBar(false);
                                showMakeOfferBar(true);
                                makeOfferControl.setVisibility(View.VISIBLE);
                            }

                            setLoading(false);
                            // Scrolls to the bottom 500 ms later, where the new comment was added.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 500);
                        }

                        @Override
                        public void onRetryClicked() {
                            // The retry re-reads the input, which is cleared only after a success.
                            sendNewMessage();
                        }
                    });
        } else {
            Toast.makeText(this, R.string.bidding_flow_send_message_empty, Toast.LENGTH_SHORT).show();
        }
	}

	private void likeItem() {
        if (!likeItemInProgress) {
            likeItemInProgress = true;
            // The click handler has already flipped the liked state and count. This posts the new
            // state as a sticky event and sends it to the server together with the application's
            // share-like setting.
            EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(item.getItemID(), item.isLiked()));
            getWebService().setItemLikeState(item.getItemID(), getVizaarApplication().getShareLike(),
                    item.isLiked(), new DataRequestCallback<Void>() {
                        @Override
                        public void onWebServiceResult(Void data) {
                            likeItemInProgress = false;
                        }

                        @Override
                        public void onWebServiceException(Exception ex) {
                            likeItemInProgress = false;
                        }
                    });
            viewsState.changeState();

            // Sharing and the liked analytics event happen only when the new state is liked;
            // un-liking sends neither.
            if (item.isLiked()) {
                shareLike(item.buildItemMeta());
            }
            
            if(item.isLiked()) {
                AppEventManager.getInstance().createEvent(R.string.analytics_event_liked_item, this);
            }
        }
    }
	
	private void shareLike(final ItemMeta item) {
        // Destinations come from the share-likes preferences. A null destination from
        // fromSocialNetwork is skipped for the first, and stored accounts are attached when
        // present. With no destinations, no request is sent.
        if(!isFinishing()) {
            List<ShareDestination> shareDestinations = new ArrayList<ShareDestination>();
            if(PreferencesHelper.getShareLikesFacebook(getApplicationContext())) {
                ShareDestination destination = ShareDestination.fromSocialNetwork("FB");
                if(destination != null) {
                     if(PreferencesHelper.hasFacebookAccounts(getApplicationContext())) {
                        destination.addListProperty("accounts",
                                PreferencesHelper.getFacebookAccounts(getApplicationContext()));
                     }
                    shareDestinations.add(destination);
                }
            }
            if(PreferencesHelper.getShareLikesTwitter(getApplicationContext())) {
                ShareDestination destination = ShareDestination.fromSocialNetwork("TW");
                shareDestinations.add(destination);
            }
            if(shareDestinations.size() == 0) {
                return;
            }
            getWebService().shareItem(item.getItemID(), shareDestinations,
                    new ActivityDataRequestCallback<Void>(this, new LoadingInterfaceImpl()) {
                        @Override
                        public void onHandledWebServiceResult(Void data) {
    
                        }

                        @Override
                        public void onRetryClicked() {
                            // Retrying rebuilds the destinations from the current preferences.
                            shareLike(item);
                        }
                    });
        }
    }

    private void onLikeItemClick() {
        // After the first like, likes go straight to the server. The first time shows a
        // non-cancelable explanation dialog, and the server call waits until it is confirmed.
        if (!getVizaarApplication().isFirstLikingItem()) {
            likeItem();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("key_text", getString(R.string.item_details_liking_message));
            ConfirmationDialogAdvanced confirmation = new ConfirmationDialogAdvanced();
            confirmation.setArguments(bundle);
            confirmation.setCancelable(false);
            confirmation.setListener(new ConfirmationDialogAdvanced.ConfirmationDialogAdvancedListener() {

                @Override
                public void onConfirm(int requestCode, boolean dontShowAgain) {
                    likeItem();

                    // On confirm the dialog's checkbox becomes the share-like setting, and all
                    // three share-likes preferences are switched on.
                    getVizaarApplication().setShareLike(dontShowAgain);
                    PreferencesHelper.setShareLikesFacebook(getApplicationContext(), true);
                    PreferencesHelper.setShareLikesInstagram(getApplicationContext(), true);
                    PreferencesHelper.setShareLikesTwitter(getApplicationContext(), true);
                }
            });
            confirmation.show(getSupportFragmentManager().beginTransaction(),
                    ConfirmationDialogAdvanced.class.getName());
            // Cleared as soon as the dialog is shown, not on confirm, so it appears at most once.
            getVizaarApplication().setFirstLikingItem(false);
        }
	}

    private void addToWishlist() {
        // Needs a loaded item and a signed-in user; otherwise the tap does nothing.
        if(item != null && UserInfoManager.getInstance(this).hasAuth()) {
            // The "added" toast is shown only on the first wishlist add; a stored preference
            // suppresses it afterwards.
            if(!item.isWishList() && !PreferencesHelper.getAddedToWishList(this)) {
                Toast.makeText(this, R.string.wishlist_added_to, Toast.LENGTH_SHORT).show();
                PreferencesHelper.setAddedToWishList(this);
            }

            // The state is toggled locally before the request. Both callbacks are empty, so the
            // local state stays whatever the server answers.
            item.setWishList(!item.isWishList());
            updateMenuVisibility();
            getWebService().setItemWishListState(item.getItemID(), item.isWishList(), new DataRequestCallback<Void>() {
                @Override
                public void onWebServiceResult(Void data) {

                }

                @Override
                public void onWebServiceException(Exception ex) {

                }
            });
            viewsState.changeState();
        }
    }



    private void initItemDetailSpecs(Item item) {
        // The rows are: brand always (its detail may be empty), size only when sizes exist (with a
        // right arrow that makes it open size selection), condition always, and category unless it
        // is "rest".
        List<ItemDetailListItem> menuItems = new LinkedList<ItemDetailListItem>();
        menuItems.add(new ItemDetailListItem(getString(R.string.list_item_brand),
                R.drawable.list_item_brand_icon, item.getBrand(), 0));
        if (item.getSizes() != null && item.getSizes().size() != 0) {
            menuItems.add(new ItemDetailListItem(getString(R.string.list_item_size),
                    R.drawable.list_item_size_icon, item.sizesAsString(this),
                    R.drawable.ic_arrow_right));
        }
        menuItems.add(new ItemDetailListItem(getString(R.string.detail_condition),
                R.drawable.list_item_condition_icon, SearchStatsRequest.getWritableConditionName(this, item.getCondition()), 0));

        if (!item.getCategory().equals("rest")) {
            menuItems.add(new ItemDetailListItem(getString(R.string.list_item_category),
                    R.drawable.list_item_category_icon, CategoryManager.getInstance(this).getLocalizedCategoryByKey(item.getCategory()), 0));
        }

        LinearLayout itemDetailsMenuContainer = (LinearLayout)findViewById(R.id.details);
        // Removing the old rows first keeps a reload from adding them twice.
        itemDetailsMenuContainer.removeAllViews();

        ItemDetailListAdapter adapter = new ItemDetailListAdapter(this, menuItems);
        // The adapter only builds row views, which go into a plain LinearLayout. Each row carries
        // its data as a tag, and the default onClick branch matches it by title.
        for(int i = 0; i < menuItems.size(); i++) {
            View v = adapter.getView(i, null, null);
            v.setTag(R.id.view_metas, menuItems.get(i));
            v.setOnClickListener(this);
            itemDetailsMenuContainer.addView(v);
        }
    }

	private void checkIfNew(String dateString) {
		// The literal 'Z' is parsed in the device's default time zone, not UTC, so the age is off
		// by the device's offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		Date creatioDate;
		try {
			creatioDate = sdf.parse(dateString);

			Date currentDate = new Date();

			long diff = currentDate.getTime() - creatioDate.getTime();
			// The limit is 2 days in milliseconds, 172,800,000, which fits in an int. The banner
			// is only ever shown here, never hidden, and a parse failure leaves it hidden with a
			// printed stack trace.
			if(diff < 2 * 24 * 60 * 60 * 1000) {
				newBannerView.setVisibility(View.VISIBLE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}


	}

    private void setOffersCount(Item item) {
		// An owner with biddings sees the count of public offers; an owner without biddings gets
		// the no-offers text while the bar keeps its visibility. A buyer with a bidding sees an
		// offers-made label, and without one the bar is hidden.
		if(UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
			if (item.getUserBidding() != null && item.getUserBidding().size() > 0) {
				offersCountView.setVisibility(View.VISIBLE);
				offersCount.setText(String.format(getString(R.string.item_details_offers_received_count), item.getPublicOffersCount()));
			} else {
				offersCount.setText(getString(R.string.item_details_no_offers));
			}
		} else {
			if (item.getUserBidding() != null && item.getUserBidding().size() > 0) {
				offersCountView.setVisibility(View.VISIBLE);
				offersCount.setText(getString(R.string.item_details_offers_made));
			} else {
				offersCountView.setVisibility(View.GONE);
			}
		}
    }

    private void setSimilarItems(List<ItemMeta> itemMetaList) {
        // Fewer than two items leave the section hidden. Two or three items draw two cards, and
        // four or more draw four; five returned items also reveal "see more".
        if(itemMetaList != null && itemMetaList.size() > 1) {
            similarItemsLabel.setVisibility(View.VISIBLE);
            similarItemsContainer.setVisibility(View.VISIBLE);
            similarItemsFirstColumn.removeAllViews();
            similarItemsSecondColumn.removeAllViews();

            int size = itemMetaList.size();
            // INVISIBLE keeps the button's space so the layout does not shift when it is absent.
            similarItemsSeeMoreButton.setVisibility(itemMetaList.size() > 4 ? View.VISIBLE : View.INVISIBLE);

            WindowManager wm = (WindowManager) VizaarApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point sizeD = new Point();
            display.getSize(sizeD);
            // Each card takes half the screen width minus padding on both sides.
            int width = (sizeD.x / 2) -
                    VizaarApplication.getContext().getResources().getDimensionPixelSize(R.dimen.stacked_product_item_padding) * 2;

            int displayItems = size >= 4 ? 4 : (size >= 2 ? 2 : 0);
            for(int i = 0; i < displayItems; i++) {
                // Even indices go to the first column and odd indices to the second, so cards
                // alternate left and right.
                inflateItemCard(i % 2 == 0 ? similarItemsFirstColumn : similarItemsSecondColumn, itemMetaList.get(i), width);
            }
        }
    }

    private void inflateItemCard(ViewGroup container, ItemMeta item, int width) {
        // Inflated without a parent; container.addView at the end attaches it.
        View mainContentContainer = LayoutInflater.from(this).inflate(R.layout.item_card_front, null);

        ImageView image = (ImageView) mainContentContainer.findViewById(R.id.image);
        TextView title = (TextView) mainContentContainer.findViewById(R.id.item_title);
        TextView price = (TextView) mainContentContainer.findViewById(R.id.price);
        TextView retailPrice = (TextView) mainContentContainer.findViewById(R.id.retail_price);
        TextView conditionText = (TextView) mainContentContainer.findViewById(R.id.condition_text);
        ImageView likeImage = (ImageView) mainContentContainer.findViewById(R.id.like_icon);
        TextView likeCount = (TextView) mainContentContainer.findViewById(R.id.like_count);
        TextView commentCount = (TextView) mainContentContainer.findViewById(R.id.comments_count);
        ImageView commentIcon = (ImageView) mainContentContainer.findViewById(R.id.comments_icon);
        TextView creationTime = (TextView) mainContentContainer.findViewById(R.id.post_time);
        TextView userName = (TextView) mainContentContainer.findViewById(R.id.title);
        final ImageView userProfileImage = (ImageView) mainContentContainer.findViewById(R.id.user_profile_pic);
        TextView discount = (TextView) mainContentContainer.findViewById(R.id.discount);
        ImageView extraIcon = (ImageView) mainContentContainer.findViewById(R.id.extra_icon);
        View likeContainer = mainContentContainer.findViewById(R.id.like_container);
        View commentContainer = mainContentContainer.findViewById(R.id.comments_container);
        View quickBuyLayout = mainContentContainer.findViewById(R.id.quick_buy_layout);
        View discountContainer = mainContentContainer.findViewById(R.id.discount_container);
        View extraMenuContainer = mainContentContainer.findViewById(R.id.extra_menu);

        // Every clickable part shares the helper and carries the ItemMeta as a tag; the helper
        // tells them apart by view id.
        mainContentContainer.setOnClickListener(similarItemsHelper);
        userProfileImage.setOnClickListener(similarItemsHelper);
        userName.setOnClickListener(similarItemsHelper);
        creationTime.setOnClickListener(similarItemsHelper);
        likeContainer.setOnClickListener(similarItemsHelper);
        commentContainer.setOnClickListener(similarItemsHelper);
        extraMenuContainer.setOnClickListener(similarItemsHelper);

        mainContentContainer.setTag(R.id.view_metas, item);
        userProfileImage.setTag(R.id.view_metas, item);
        userName.setTag(R.id.view_metas, item);
        creationTime.setTag(R.id.view_metas, item);
        likeContainer.setTag(R.id.view_metas, item);
        commentContainer.setTag(R.id.view_metas, item);
        extraMenuContainer.setTag(R.id.view_metas, item);

        likeImage.setImageResource(item.isLiked() ?
                R.drawable.heart_selected : R.drawable.heart_normal);
        commentIcon.setImageResource(item.isCommented() ?
                R.drawable.comment_selected : R.drawable.comment_normal);

        title.setText(item.getName());
        price.setText(item.getPrice().getReadablePrice());
        likeCount.setText(String.valueOf(item.getLikeCount()));
        commentCount.setText(String.valueOf(item.getCommentCount()));
        creationTime.setText(item.getTimeAgoListed());
        userName.setText(item.getSeller() != null ? item.getSeller().getName() : "");
        // Height comes from the aspect ratio: width 500 with a ratio of 0.8 gives 625. The image
        // URL gets a "_t" suffix, and the layout params are set so the card reserves its space
        // before the image arrives.
        int imageHeight = Math.round(width / item.getImageAR());
        Glide.with(getApplicationContext())
                .load(item.getMainImage() + "_t")
                .placeholder(AbstractCardViewHolder.getNextLoadingMotif())
                .animate(R.anim.abc_fade_in_short)
                .override(width, imageHeight)
                .into(image);
        image.getLayoutParams().width = width;
        image.getLayoutParams().height = imageHeight;

        // The avatar is rounded, and a black ring one density-independent pixel wide is drawn onto
        // its bitmap at half the view width.
        if(item.getSeller() != null && item.getSeller().getProfilePicture() != null) {
            Glide.with(getApplicationContext())
                    .load(item.getSeller().getProfilePicture())
                    .asBitmap()
                    .placeholder(R.drawable.profile_placeholder)
                    .centerCrop()
                    .animate(R.anim.abc_fade_in_short)
                    .into(new BitmapImageViewTarget(userProfileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCornerRadius(userProfileImage.getLayoutParams().width);
                            circularBitmapDrawable.setAntiAlias(true);

                            // Draw a border around the profile image
                            Canvas canvas = new Canvas(circularBitmapDrawable.getBitmap());
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setAntiAlias(true);
                            paint.setColor(Color.BLACK);
                            paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
                            canvas.drawCircle(userProfileImage.getLayoutParams().width / 2, userProfileImage.getLayoutParams().height / 2,
                                    userProfileImage.getLayoutParams().width / 2, paint);

                            userProfileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            // The share icon is set only when the seller has a profile picture.
            extraIcon.setImageResource(R.drawable.share_grey);
        }

        boolean discountActive = DiscountHelper.showDiscountBanner(item.getPrice(), item.getRetailPrice());
        discountContainer.setVisibility(discountActive ? View.VISIBLE : View.GONE);
        if(discountActive) {
            discount.setText(String.valueOf(DiscountHelper.getDiscountPercent(item.getPrice(), item.getRetailPrice())) + "%");
        }

        // Quick buy appears only for another seller's item with insta-buy enabled, user country
        // code "MY", no offer made yet and not sold. Otherwise its tag and listener are cleared.
        if(!UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID()) &&
                item.isInstaBuyEnabled() && Utils.getUserCountry(getApplicationContext()).equals("MY") &&
                !item.isOfferMade() && item.getState() != STATE_SOLD) {
            quickBuyLayout.setVisibility(View.VISIBLE);
            quickBuyLayout.setTag(R.id.view_metas, item);
            quickBuyLayout.setOnClickListener(similarItemsHelper);

        } else {
            quickBuyLayout.setVisibility(View.GONE);
            quickBuyLayout.setTag(R.id.view_metas, null);
            quickBuyLayout.setOnClickListener(null);
        }

        // When a retail price exists and the price is below it, the price view shows the retail
        // amount struck through and the retail view shows the selling amount: price 80 with retail
        // 100 shows a struck "100" and "80".
        boolean hasRetail = (item.getRetailPrice() != null && item.getPrice().getAmount().compareTo(item.getRetailPrice().getAmount()) < 0);
        price.setTextColor(getResources().getColor(hasRetail ? R.color.grey_item_card_color : R.color.app_main_color));
        retailPrice.setVisibility(hasRetail ? View.VISIBLE : View.GONE);
        if(hasRetail) {
            retailPrice.setText(item.getPrice().getReadablePrice());
            price.setText(item.getRetailPrice().getReadablePrice());
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setPaintFlags(retailPrice.getPaintFlags());
        }

        // A positive colour resource means the card gets a condition ribbon; 0 hides it.
        int ribbonColor = RibbonUtils.getRibbonColor(item);
        conditionText.setVisibility(ribbonColor > 0 ? View.VISIBLE : View.GONE);
        if(ribbonColor > 0) {
            conditionText.setBackgroundColor(getResources().getColor(ribbonColor));
            conditionText.setText(RibbonUtils.getRibbonString(item, this));
        }

        container.addView(mainContentContainer);
    }

	/**
	 * One spec row. A rightIcon of 0 means the row has no arrow, and the adapter then aligns the
	 * detail text to the right edge.
	 */
	class ItemDetailListItem {
		private String title;
        private int leftIcon;
		private String detail;
        private int rightIcon;

		public ItemDetailListItem(String title, int leftIcon, String detail, int rightIcon) {
			this.title = title;
			this.leftIcon = leftIcon;
			this.detail = detail;
			this.rightIcon = rightIcon;
		}
		public String getTitle() {
			return title;
		}
		public int getLeftIcon() {
			return leftIcon;
		}
		public String getDetail() {
			return detail;
		}
		public int getRightIcon() {
			return rightIcon;
		}
	}

	/**
	 * Used only to build row views through getView; it is never attached to a list view, so
	 * convertView is ignored and every call inflates a new row.
	 */
	class ItemDetailListAdapter extends ArrayAdapter<ItemDetailListItem> {

		List<ItemDetailListItem> items;

		public ItemDetailListAdapter(Context context, List<ItemDetailListItem> items) {
			super(context, R.layout.list_item_details, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = View.inflate(getBaseContext(), R.layout.list_item_details, null);
			TextView title = (TextView) row.findViewById(R.id.list_item_title);
			TextView detail = (TextView) row.findViewById(R.id.list_item_detail);
			ImageView rightIcon = (ImageView) row.findViewById(R.id.list_item_right_icon);
			ImageView leftIcon = (ImageView) row.findViewById(R.id.list_item_left_icon);

			ItemDetailListItem listItem = items.get(position);

			title.setText(listItem.getTitle());

			// Without a right icon, the detail is aligned to the parent's right edge to take the
			// arrow's place; setImageResource(0) then leaves the icon empty.
			if(items.get(position).getRightIcon() == 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detail.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				detail.setLayoutParams(params);
			}
			
			detail.setText(listItem.getDetail());

            rightIcon.setImageResource(listItem.getRightIcon());
            leftIcon.setImageResource(listItem.getLeftIcon());

			return row;
		}

	}

    @Override
    public void onImageMeasured(int width, int height) {
        // The banner gets the image's height. FrameLayout params are used, which assumes the
        // banner's parent is a FrameLayout.
        unlistedBanner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Spec rows have no fixed id, so they fall through to the default
        // branch.
        switch (v.getId()) {
            case R.id.image: {
                Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
                // The cast requires the image list to be an ArrayList at runtime.
                intent.putStringArrayListExtra("images", (ArrayList<String>) item.getImages());
                intent.putExtra("selected_image", (String) v.getTag(R.id.image_tag));
                startActivity(intent);

                AppEvent event = AppEvent.createEvent(R.string.analytics_event_viewed_full_screen, getApplicationContext());
                AppEventManager.getInstance().createEvent(event);
                break;
            }
            case R.id.user_profile_pic:
            case R.id.txt_seller_name: {
                ProfileActivity.openProfile(this, item.getSeller().getUserID(), item.getSeller().getName());
                break;
            }
            case R.id.share_button: {
                if(this.item != null) {
                    SharingManager.getInstance().shareItemFromActivity(this, "OTHER", this.item);
                }
                break;
            }
            case R.id.send_message_button: {
                sendNewMessage();
                break;
            }
            case R.id.unlisted_banner: {
                // Only admin-hidden items open the prohibited-items help; a tap on the banner
                // otherwise does nothing.
                if(item.isHiddenByAdmin()) {
                    HelpScreenActivity.showHelpScreen(this, "prohibited_items");
                }
                break;
            }
            case R.id.relist_item_container: {
                // Non-recreatable items get an explanation dialog instead of the sell screen.
                if(item.isRecreatable()) {
                    openItemRelist();
                } else {
                    MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.detail_relist_item_dialog_title),
                            getString(R.string.detail_relist_item_dialog_message));
                    messageDialog.show(getSupportFragmentManager(), "");
                }
                break;
            }
            case R.id.like_button: {
                // Taps during a like request are dropped before the toggle, so the local count
                // stays in step with the server call. Liking from 10 gives 11, and un-liking from
                // 10 gives 9.
                if (likeItemInProgress) {
                    break;
                }
                this.item.setLiked(!this.item.isLiked());
                this.item.setLikeCount(this.item.getLikeCount() + (this.item.isLiked() ? 1 : -1));
                onLikeItemClick();
                break;
            }
            case R.id.button_add_to_wishlist: {
                addToWishlist();
                break;
            }
            case R.id.item_comment_button:
            case R.id.item_add_comment_button:
            case R.id.txt_no_comments: {
                // Slides the comment bar in over the offer bar; the comment-button analytics event
                // is sent only for buyers.
                swapBottomBars(makeOfferBar, newMessageBar);
                if(!UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
                    AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_comment_button_buyer, getApplicationContext());
                    AppEventManager.getInstance().createEvent(appEvent);
                }
                break;
            }
            case R.id.comments_count: {
                scrollToComments(false);
                break;
            }
            case R.id.item_brand: {
                String searchBrand = item.getBrand();
                try {
                    // UTF-8 is always available on the Java platform, so the raw-brand fallback in
                    // the catch is never reached in practice.
                    searchBrand = URLEncoder.encode(item.getBrand(), "utf-8");
                } catch (UnsupportedEncodingException ignored) {

                }
                NewSearchActivity.showSearch(this, searchBrand);
                break;
            }
            case R.id.protection_learn_more: {
                HelpScreenActivity.showHelpScreen(this,
                        UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID()) ?
                                "selling" : "purchasing");
                break;
            }
            case R.id.delivery_layout: {
                if(item.getLocation() != null) {
                    // A non-zero status means Play services cannot be used. Its error dialog uses
                    // request code 69, and when no dialog exists a generic error is shown; in both
                    // cases the map is not opened.
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (status != 0) {
                        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 69);
                        if (errorDialog != null) {
                            errorDialog.show();
                        } else {
                            showError(getString(R.string.error_google_play_not_connected), true, null);
                        }
                        return;
                    }

                    Intent intent = new Intent(this, MapActivity.class);
                    intent.putExtra("location", item.getLocation());
                    intent.putExtra("disable_controls", true);
                    // The map is read-only for everyone; only the owner may drag it.
                    if(!UserInfoManager.getInstance(this).isSameUser(item.getSeller().getUserID())) {
                        intent.putExtra("disable_dragging", true);
                    }
                    startActivity(intent);
                }
                break;
            }
            case R.id.txt_mark_as_sold: {
                if(item.getState() == STATE_AVAILABLE) {
                    showConfirmDialog(getString(R.string.detail_mark_sold), getString(R.string.detail_confirm_mark_sold),
                            getString(R.string.confirm_dialog_confirm), REQUEST_SOLD_ITEM, this);
                } else {
                    showConfirmDialog(getString(R.string.detail_make_available), getString(R.string.detail_confirm_list_item),
                            getString(R.string.confirm_dialog_confirm), REQUEST_UNSOLD_ITEM, this);
                }
                break;
            }
            case R.id.txt_report_item: {
                showConfirmDialog(getString(R.string.detail_report), getString(R.string.detail_confirm_report_item),
                        getString(R.string.confirm_dialog_confirm), REQUEST_REPORT_ITEM, this);
                break;
            }
            case R.id.txt_share_item: {
                if(this.item != null) {
                    SharingManager.getInstance().shareItemFromActivity(this, "OTHER", this.item);
                }
                break;
            }
            case R.id.offers_count_button: {
                showOffersScreen();
                break;
            }
            case R.id.offers_count_remove: {
                setOffersReceivedBarVisible(false);
                break;
            }
            case R.id.insta_buy_layout: {
                makeInstantOffer();
                break;
            }
            case R.id.add_comment_cancel_button: {
                swapBottomBars(newMessageBar, makeOfferBar);
                break;
            }
            case R.id.see_more_button: {
                ListItemsActivity.openSimilarItemsWithItemId(this, itemId);
                break;
            }
            case R.id.simple_card_front: {
                // Simple cards carry a BasicItem in their default tag, not under R.id.view_metas.
                BasicItem basicItem = (BasicItem) v.getTag();
                openItemDetails(this, basicItem.getItemID());
                break;
            }
            default: {
                // A spec row is recognised by its title matching the size label, and only that row
                // opens size selection.
                if(v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof ItemDetailListItem &&
                        ((ItemDetailListItem)v.getTag(R.id.view_metas)).getTitle().equals(getString(R.string.list_item_size))) {
                    SellItemDetailsActivity.openSellItemDetails(this, item, SizeSelectFragment.class.getName(), false, true);
                }
            }
        }
    }

    @Override
	public void onViewClicked(View view) {
		int id = view.getId();

		Object metas = view.getTag(R.id.view_metas);
		// Acts only on username or image taps that carry metadata: a Message opens its author's
		// profile and a PublicOffer opens its buyer's.
		if (metas != null && (id == R.id.username || id == R.id.image)) {
			if(metas instanceof Message) {
				Message message = (Message) metas;
				BasicUser author = message.getAuthor();
				if(author != null) {
					ProfileActivity.openProfile(this, author.getUserID(), author.getName());
					return;
				}
			} else if(metas instanceof PublicOffer) {
				PublicOffer publicOffer = (PublicOffer) metas;
				BasicUser buyer = publicOffer.getBuyer();
				if(buyer != null) {
                    ProfileActivity.openProfile(this, buyer.getUserID(), buyer.getName());
                }
			}
		}
	}

    @Override
    public void onLinkClicked(String mention) {
        // Drops the leading character and opens the profile by name with a null id: "@seller"
        // opens "seller".
        if(TextUtils.isMentionLinkValid(mention)) {
            ProfileActivity.openProfile(this, null, mention.substring(1));
        }
    }

    @Override
    public void onConfirm(final int requestCode) {
        // Sends the negation of the current public visibility. On success the local flag is
        // flipped and the menu, banner, footer and bottom bar are redrawn from it.
        if(requestCode == REQUEST_UNLIST_ITEM || requestCode == REQUEST_LIST_ITEM) {
            setLoading(true, true, getString(requestCode == REQUEST_UNLIST_ITEM ? R.string.item_details_unlisting_item
                    : R.string.item_details_listing_item));
            getWebService().setItemPubliclyVisible(item.getItemID(), !item.isPubliclyVisible(),
                    new ActivityDataRequestCallback<Void>(this, this) {
                        @Override
                        public void onHandledWebServiceResult(Void data) {
                            item.setPubliclyVisible(!item.isPubliclyVisible());
                            updateMenuVisibility();

                            updateUnlistedBannerState();
                            setLoading(false);
                            setPageFooter(item);
                            setBottomBar();
                        }

                        @Override
                        public void onRetryClicked() {
                            // The retry reruns the whole branch, which recomputes the target from
                            // the item's unchanged state.
                            onConfirm(requestCode);
                        }
                    });
		} else if(requestCode == REQUEST_SOLD_ITEM || requestCode == REQUEST_UNSOLD_ITEM) {
            // The analytics event is sent for both directions, before the request.
            AppEventManager.getInstance().createEvent(R.string.analytics_event_item_sold_other, this);
            setLoading(true, true, getString(requestCode == REQUEST_SOLD_ITEM ? R.string.item_details_marking_sold
                    : R.string.item_details_marking_unsold));
            // Sends true when the item is currently available (mark as sold) and false otherwise;
            // on success the local state flips between the two values.
            getWebService().setItemSoldState(item.getItemID(), item.getState() == STATE_AVAILABLE,
                    new ActivityDataRequestCallback<Void>(this, this) {

                        @Override
                        public void onHandledWebServiceResult(Void data) {
                            item.setState(item.getState() == STATE_AVAILABLE ? STATE_SOLD
                                    : STATE_AVAILABLE);
                            updateMenuVisibility();
                            setPageFooter(item);
                            setBottomBar();
                            setLoading(false);
                        }

                        @Override
                        public void onRetryClicked() {
                            onConfirm(requestCode);
                        }
                    });
		} else if(requestCode == REQUEST_REPORT_ITEM) {
            // Reporting changes no local state; success only shows a toast.
            setLoading(true, true, getString(R.string.detail_report_process));
            getWebService().reportItem(item.getItemID(), new ActivityDataRequestCallback<Void>(this, this) {
                @Override
                public void onHandledWebServiceResult(Void data) {
                    setLoading(false);
                    Toast.makeText(ItemDetailActivity.this, R.string.detail_success_report_item, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRetryClicked() {
                    onConfirm(requestCode);
                }
            });
        }
    }

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A relist may return a new item id, which the reload then uses.
        if(requestCode == REQUEST_ITEM_DETAIL_PAGE_RELIST && resultCode == RESULT_OK) {
            if(data != null && data.hasExtra("OUT_INTENT_PARAM_ITEM_ID")) {
                itemId = data.getStringExtra("OUT_INTENT_PARAM_ITEM_ID");
            }
            loadData(true);
        } else if(requestCode == REQUEST_EDITED_ITEM && resultCode == RESULT_OK) {
            // Replaces the item from the "edited_item" extra and refreshes only the comments; the
            // other views keep the old data. data must not be null here.
            item = (Item) data.getSerializableExtra("edited_item");
            setCommentsList(item);
        } else if (requestCode == REQUEST_LOGIN) {
            // Any result from login, even a cancel, closes this screen.
            finish();
        } else {
            // Every other code, including bidding flow, orders, the edit screen and the Play
            // services dialog, reloads the item on RESULT_OK.
            if(resultCode == RESULT_OK) {
                loadData(true);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Opens feedback on the first touch down and returns true for every event, so the rating
        // row consumes all its touches.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            FeedbackActivity.openFeedback(this, item.getSeller().getUserID(), item.getSeller().getName());
        }
        return true;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A pull to refresh reloads the item with refresh set to true.
        loadData();
    }

    /**
     * Mirrors the commented, liked and wishlisted flags onto the selected state of the three
     * action buttons. Its field initializers look the buttons up when the object is constructed.
     */
    private class ViewsState {

        private View addCommentButton = findViewById(R.id.item_add_comment_button);
        private View likeButton = findViewById(R.id.like_button);
        private View wishlistButton = findViewById(R.id.button_add_to_wishlist);

        void changeState() {
            // Does nothing before the first load; callers run it after each local flag change.
            if (item != null) {
                addCommentButton.setSelected(item.isCommented());
                likeButton.setSelected(item.isLiked());
                wishlistButton.setSelected(item.isWishList());
            }
        }

        ViewsState() {
        }
    }

    /**
     * Sends a buyer-typing analytics event on the first change and then detaches itself. A change
     * made while item is null sends nothing and keeps it attached.
     */
    private class CommentTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!isFinishing() && getVizaarApplication() != null) {
                if(item != null && messageText != null) {
                    if (!UserInfoManager.getInstance(getVizaarApplication()).isSameUser(item.getSeller().getUserID())) {
                        AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_comment_text_buyer, getApplicationContext());
                        AppEventManager.getInstance().createEvent(appEvent);
                    }
                    messageText.removeTextChangedListener(CommentTextWatcher.this);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Handles every click from the similar-item cards. The ItemMeta comes from the view's tag, and
     * the view id picks the action, with the card body falling through to opening that item.
     */
    private class SimilarItemsHelper implements View.OnClickListener {

        private ItemMeta shareItem;
        /**
         * Item ids with a like request in flight; repeat taps on those ids are ignored until a
         * callback removes them.
         */
        private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onClick(View view) {
            ItemMeta itemMeta = (ItemMeta) view.getTag(R.id.view_metas);
            switch (view.getId()) {
                case R.id.title:
                case R.id.user_profile_pic:
                case R.id.post_time: {
                    onUserProfileClicked(itemMeta);
                    break;
                }
                case R.id.like_container: {
                    onLikeClicked(view, itemMeta);
                    break;
                }
                case R.id.comments_container: {
                    onCommentsClicked(itemMeta);
                    break;
                }
                case R.id.extra_menu: {
                    onShareItem(itemMeta);
                    break;
                }
                case R.id.quick_buy_layout: {
                    onQuickBuyClicked(itemMeta, view);
                    break;
                }
                default: {
                    onItemClicked(itemMeta);
                    break;
                }
            }
        }

        public void onUserProfileClicked(ItemMeta itemMeta) {
            if(itemMeta != null) {
                // A missing seller opens the profile with empty id and name.
                String userID = itemMeta.getSeller() != null ? itemMeta.getSeller().getUserID() : "";
                String name = itemMeta.getSeller() != null ? itemMeta.getSeller().getName() : "";
                ProfileActivity.openProfile(ItemDetailActivity.this, userID, name);
            }
        }

        public void onItemClicked(ItemMeta itemMeta) {
            if(itemMeta != null) {
                openItemDetails(ItemDetailActivity.this, itemMeta.getItemID());
            }
        }

        public void onQuickBuyClicked(ItemMeta itemMeta, final View quickBuyLayout) {
            // The listener is registered before the flow opens. When an offer is made, it hides
            // this card's quick-buy view and unregisters itself.
            setMakeOfferListener(new AbstractLoadingActivity.MakeOfferListener() {
                @Override
                public void onOfferMade() {
                    quickBuyLayout.setVisibility(View.GONE);
                    setMakeOfferListener(null);
                }
            });
            if(!itemMeta.isOfferMade()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("instant_offer", true);
                // An empty flow id starts a new bidding flow in instant-offer mode.
                BiddingFlowActivity.openBiddingFlow("", itemMeta, ItemDetailActivity.this, bundle, REQUEST_BIDDING_FLOW);
            }
        }

        public void onShareItem(ItemMeta item) {
            shareItem = item;
            if (shareItem != null) {
                SharingManager.getInstance().shareItemFromActivity(ItemDetailActivity.this, "OTHER", shareItem);
            }
        }

        public void onLikeClicked(final View view, final ItemMeta itemMeta) {
            // Toggles the card's data locally: liking a count of 3 gives 4. It then posts the
            // sticky event, sends the request and updates the card's icon and count right away;
            // the callbacks only release the pending id.
            if(!pendingLikesList.contains(itemMeta.getItemID())) {
                pendingLikesList.add(itemMeta.getItemID());
                itemMeta.setLiked(!itemMeta.isLiked());
                itemMeta.setLikeCount(itemMeta.getLikeCount() + (itemMeta.isLiked() ? 1 : -1));
                EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(itemMeta.getItemID(), itemMeta.isLiked()));
                getWebService().setItemLikeState(itemMeta.getItemID(), getVizaarApplication().getShareLike(),
                        itemMeta.isLiked(), new DataRequestCallback<Void>() {
                            private void setupClick() {
                                if(pendingLikesList != null) {
                                    pendingLikesList.remove(itemMeta.getItemID());
                                }
                            }

                            @Override
                            public void onWebServiceResult(Void data) {
                                setupClick();
                            }

                            @Override
                            public void onWebServiceException(Exception ex) {
                                setupClick();
                            }
                        });

                // Only a like, not an un-like, is shared and sent to analytics.
                if (itemMeta.isLiked()) {
                    shareLike(itemMeta, false);
                    AppEventManager.getInstance().createEvent(R.string.analytics_event_liked_item, ItemDetailActivity.this);
                }

                // The clicked view is the like container, so its own icon and count are looked up
                // inside it.
                ImageView likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                likeIcon.setImageResource(itemMeta.isLiked() ?
                        R.drawable.heart_selected : R.drawable.heart_normal);


                TextView likeCounterTextView = (TextView) view.findViewById(R.id.like_count);
                likeCounterTextView.setText(String.valueOf(itemMeta.getLikeCount()));
            }
        }

        public void onCommentsClicked(ItemMeta itemMeta) {
            Bundle bundle = new Bundle();
            // Opens a new detail screen with BUNDLE_ITEM_ADD_COMMENT set, so that screen opens its
            // comment bar for a buyer.
            bundle.putBoolean(BUNDLE_ITEM_ADD_COMMENT, true);
            openItemDetails(ItemDetailActivity.this, itemMeta.getItemID(), bundle);

            AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_go_comments, getApplicationContext());
            AppEventManager.getInstance().createEvent(appEvent);
        }

        /**
         * Builds the same destination list as the outer shareLike. The boolean is forwarded to the
         * callback's constructor and reused on retry, which runs only while the screen is not
         * finishing.
         */
        private void shareLike(final ItemMeta item, final boolean secondAttemp) {
            if(!isFinishing()) {
                List<ShareDestination> shareDestinations = new ArrayList<ShareDestination>();
                if(PreferencesHelper.getShareLikesFacebook(getApplicationContext())) {
                    ShareDestination destination = ShareDestination.fromSocialNetwork("FB");
                    if(PreferencesHelper.hasFacebookAccounts(getApplicationContext())) {
                        destination.addListProperty("accounts",
                                PreferencesHelper.getFacebookAccounts(getApplicationContext()));
                    }
                    shareDestinations.add(destination);
                }
                if(PreferencesHelper.getShareLikesTwitter(getApplicationContext())) {
                    ShareDestination destination = ShareDestination.fromSocialNetwork("TW");
                    shareDestinations.add(destination);
                }
                if(shareDestinations.size() == 0) {
                    return;
                }

                getWebService().shareItem(item.getItemID(), shareDestinations,
                        new ActivityDataRequestCallback<Void>(ItemDetailActivity.this, new LoadingInterfaceImpl(), secondAttemp) {
                            @Override
                            public void onHandledWebServiceResult(Void data) {

                            }

                            @Override
                            public void onRetryClicked() {
                                if(!isFinishing()) {
                                    shareLike(item, secondAttempt);
                                }
                            }
                        });
            }

        }
    }

}
