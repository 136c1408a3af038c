/*
 * Runs one buyer–seller negotiation over an item: it loads the conversation by collection id, then
 * the full item, shows the messages in a list, and picks one action panel for the list's footer.
 * The panel depends on the collection state, the order state and which message types are present.
 * Each user action (offer, accept, decline, pay, ship, receive, rate, shipping cost) calls the web
 * service and, on success, calls loadData again, so the screen is always rebuilt from fresh server
 * data. The methods share the fields collectionId, flow, item, itemMeta, conversation and
 * sellerId. sellerId is set only once data has loaded, so every ownership check returns false
 * before the first successful load. Pull-to-refresh and bidding pushes for the same collection
 * trigger silent reloads, while onCreate must bind views and build the footer before the first
 * load touches them.
 */
package com.obvafen.client.activity.bidding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.RatingActivity;
import com.obvafen.client.activity.payments.CheckoutActivity;
import com.obvafen.client.activity.payments.withdraw.WithdrawActivity;
import com.obvafen.client.adapter.v2.BiddingFlowMessageAdapter;
import com.obvafen.client.data.loader.SugarLoader;
import com.obvafen.client.data.sugar.SoldItemNotification;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.Utils;
import com.obvafen.client.model.event.ItemOfferMadeStateChangedEvent;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderInsertion;
import com.obvafen.client.model.v2.BiddingFlow;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.Push;
import com.obvafen.client.model.v2.PushPayload;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.InputFilterMinMax;
import com.obvafen.client.tool.LinksHelper;
import com.obvafen.client.tool.NotificationProcessManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.tool.payments.PaymentProcessingManager;
import com.klinker.android.link_builder.Link;
import com.orm.SugarRecord;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is the listener for its own views, for the message adapter, for push notifications,
 * for list row clicks and for the mark-as-sold confirmation dialog. That dialog is told apart from
 * others by its request code in onConfirm and onCancel.
 */
public class BiddingFlowActivity extends AbstractLoadingActivity implements View.OnClickListener, BiddingFlowMessageAdapter.BiddingFlowMessageListener,
        NotificationProcessManager.NotificationManagerListener, AdapterView.OnItemClickListener, ConfirmationDialog.ConfirmationDialogListener {

    /**
     * Serializable ItemMeta extra. It may be absent when only a collection id is known; itemMeta
     * is then filled from the loaded summary.
     */
    public static final String BUNDLE_KEY_ITEM = "bundle_key_item";
    /**
     * String extra naming the conversation. When it is empty or missing, nothing is fetched and
     * the screen starts with the make-offer bar.
     */
    public static final String BUNDLE_KEY_COLLECTION_ID = "bundle_key_collection_id";
    /**
     * When true, onCreate immediately requests an instant offer for the item and then goes to
     * checkout. It takes precedence over BUNDLE_KEY_DIRECT_OFFER if both are set.
     */
    public static final String BUNDLE_KEY_INSTANT_OFFER = "instant_offer";
    /**
     * When true (and the instant flag is not), onCreate immediately sends a regular offer at the
     * item's listed price.
     */
    public static final String BUNDLE_KEY_DIRECT_OFFER = "direct_offer";
    /**
     * String extra read by handleDeepLinks; only the value "leave_review" has an effect, opening
     * the rating screen.
     */
    public static final String BUNDLE_KEY_VIEW_TO_OPEN = "bundle_key_view";

    /**
     * Request code given to the mark-as-sold confirmation dialog; onConfirm acts only when it sees
     * this value.
     */
    private static final int REQUEST_SOLD_ITEM = 1;

    /**
     * The only request code that makes openBiddingFlow start the screen for a result. finish then
     * reports RESULT_OK if an offer was attempted.
     */
    public static final int REQUEST_CODE_MAKE_OFFER = 10045;

    /**
     * One shared filter array, reused by the offer, new-offer and shipping-cost fields, so typed
     * amounts stay between 0 and 999999999.
     */
    private final static InputFilter[] PRICE_FILTERS = new InputFilter[] {
            new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(999999999))
    };

    /**
     * Panel ids accepted by showControls. Each id maps to one footer container; the values only
     * need to be distinct.
     */
    private static final class Controls {
        public static final int ACCEPT_DECLINE_OFFFER = 100;
        public static final int MAKE_NEW_OFFER = 101;
        public static final int PAY_OPTIONS = 102;
        public static final int RATE = 103;
        public static final int COURIER_DETAILS = 104;
        public static final int RECEIVE_ITEM = 105;
        public static final int SHIPPING_COST = 106;
        public static final int SOLD_OUT = 107;
        public static final int PAYMENT_ERROR = 108;
    }

    /**
     * The outer footer panel. showControls makes it visible and hideControls hides it along with
     * every inner container.
     */
    private View controlsContainer;
    private View acceptDeclineControlContainer;
    /**
     * A ViewStub for the sold-item notice. Making it visible for the first time inflates its
     * layout in place.
     */
    private ViewStub itemIsSoldedContainer;
    private View makeNewOfferContainer;
    private View payOptionsContainer;
    private View rateContainer;
    private View courierDetailsContainer;
    private View receiveItemContainer;
    private View shippingCostContainer;
    private View soldOutContainer;
    private View paymentErrorContainer;

    private EditText newOfferAmountView;
    private TextView rateTitle;

    private EditText courierNameInput;
    private EditText trackingNumberInput;
    private EditText shippingCostInput;

    /**
     * Comes from the intent, or is filled from the flow summary after the first load if the intent
     * had none. The top bar, the offer prefill and the offer requests read it.
     */
    private ItemMeta itemMeta;
    private Button sendMessageButton;
    private EditText sendMessageTextView;
    private EditText offerAmountView;
    private TextView itemTitleView;
    private TextView itemOwnerNameView;
    private TextView itemPriceView;
    private TextView lastSeenSinceLabel;
    private ImageView itemImageView;
    private View itemImageLoadingIndicator;
    private View sendMessageLoadingIndicator;

    private ListView list;

    /**
     * Empty until an offer exists. After a new or instant offer it takes the id returned by the
     * server and is also written back into the intent.
     */
    private String collectionId;
    /**
     * Set from the collection meta in setData, and the basis of isItemOwner(). It stays null until
     * a flow with a collection has loaded.
     */
    private String sellerId;
    private BiddingFlow flow;
    /**
     * Fetched once by loadItem and reused on every later reload. setShippingCost updates its
     * shipping fields locally so the cached copy stays in step.
     */
    private Item item;
    /**
     * Set as soon as any offer request starts, whatever its outcome; finish turns it into
     * RESULT_OK.
     */
    private boolean madeOffer;

    /**
     * The message list taken from the loaded collection. It is handed to the adapter, scanned by
     * isBiddingContainMessage, and checkPendingOrders may append a locally built message to it.
     */
    private List<Message> conversation;

    private View topContainer;
    private View makeOfferContainer;
    private View sendMessageContainer;
    /**
     * Inflated once. It is added to the list as a footer just before the adapter is first set,
     * which makes the list wrap the adapter in a HeaderViewListAdapter that later code casts to.
     */
    private View footerView;

    private View lastOfferContainer;

    /**
     * Convenience overload with no extra arguments and request code 0, so the screen is started
     * without expecting a result.
     */
    public static void openBiddingFlow(String collectionID, ItemMeta item, Context context) {
        openBiddingFlow(collectionID, item, context, null, 0);
    }

    public static void openBiddingFlow(String collectionID, ItemMeta item, Context context, int requestCode) {
        openBiddingFlow(collectionID, item, context, null, requestCode);
    }

    public static void openBiddingFlow(String collectionID, ItemMeta item, Context context, Bundle args) {
        openBiddingFlow(collectionID, item, context, args, 0);
    }

    /**
     * Extras from args are added after the collection id and item, so args can replace either of
     * them. The screen is started for a result only when the context is an Activity and the code
     * equals REQUEST_CODE_MAKE_OFFER; every other case uses a plain start.
     */
    public static void openBiddingFlow(String collectionID, ItemMeta item, Context context, Bundle args, int requestCode) {
        Intent intent = new Intent(context, BiddingFlowActivity.class);
        intent.putExtra(BUNDLE_KEY_COLLECTION_ID, collectionID);
        intent.putExtra(BUNDLE_KEY_ITEM, item);
        if (args != null) {
            intent.putExtras(args);
        }
        if (context instanceof Activity && requestCode == REQUEST_CODE_MAKE_OFFER) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes reach onHandleNotification only between onStart and onStop, because the listener
        // is removed again in onStop.
        NotificationProcessManager.getInstance().registerListener(this);

        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_bidding_flow);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationProcessManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before the findViewById calls below, since they look up views in
        // this layout.
        setContentView(R.layout.fragment_bidding_flow_v3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.bidding_activity_title);
        sendMessageButton = (Button) findViewById(R.id.send_message_button);
        sendMessageTextView = (EditText) findViewById(R.id.send_message_text);
        offerAmountView = (EditText) findViewById(R.id.offer_amount);
        // Limits the typed offer to the same 0 to 999999999 range as the other amount fields.
        offerAmountView.setFilters(PRICE_FILTERS);
        itemImageView = (ImageView) findViewById(R.id.item_picture);
        itemImageLoadingIndicator = findViewById(R.id.item_picture_loading_indicator);
        sendMessageLoadingIndicator = findViewById(R.id.send_message_loading_indicator);
        itemTitleView = (TextView) findViewById(R.id.item_title);
        itemOwnerNameView = (TextView) findViewById(R.id.item_owner_name);
        itemPriceView = (TextView) findViewById(R.id.item_price);
        lastSeenSinceLabel = (TextView) findViewById(R.id.last_seen_since_label);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
        topContainer = findViewById(R.id.top_bar);
        makeOfferContainer = findViewById(R.id.offer_container);
        sendMessageContainer = findViewById(R.id.send_message_container);
        // pullToRefreshLayout is inherited. Its refresh callback is onRefresh, which reloads
        // silently.
        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh_layout);
        pullToRefreshLayout.setOnRefreshListener(this);
        pullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // obtainBundle runs first because setupTopContainer and loadData read itemMeta and
        // collectionId. setupFooterView runs before loadData because loadData's hideControls
        // touches footer views.
        obtainBundle();
        setupFooterView();
        setListeners();
        setupTopContainer();
        loadData();
        // Clears the message field and prefills the offer with the item price rounded to two
        // decimals. When itemMeta arrives only later from the server, loadData calls this again.
        clearFields();
        // The instant or direct offer starts right after the first loadData call. Its own loading
        // state and later reload take over the screen.
        if (getIntent() != null && getIntent().getBooleanExtra(BUNDLE_KEY_INSTANT_OFFER, false)) {
            makeInstantOffer(itemMeta);
        } else if (getIntent() != null && getIntent().getBooleanExtra(BUNDLE_KEY_DIRECT_OFFER, false)) {
            makeDirectOffer(itemMeta);
        }
    }

    /**
     * Leaves collectionId and itemMeta null when there is no intent. The screen then shows an
     * empty make-offer state.
     */
    private void obtainBundle() {
        if (getIntent() != null) {
            collectionId = getIntent().getStringExtra(BUNDLE_KEY_COLLECTION_ID);
            itemMeta = (ItemMeta) getIntent().getSerializableExtra(BUNDLE_KEY_ITEM);
        }
    }

    private void setListeners() {
        itemOwnerNameView.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
        itemImageView.setOnClickListener(this);
        findViewById(R.id.make_offer_button).setOnClickListener(this);
    }

    /**
     * The null check makes repeated calls harmless, so the views and click listeners are bound
     * only once. The footer is inflated against the window root without being attached, then given
     * AbsListView layout params, the type a ListView uses for its rows.
     */
    private void setupFooterView() {
        if (footerView == null) {
            footerView = LayoutInflater.from(this).inflate(R.layout.footer_bidding_flow_v3, (ViewGroup) getWindow().getDecorView().getRootView(), false);
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            controlsContainer = footerView.findViewById(R.id.controls_container);
            acceptDeclineControlContainer = footerView.findViewById(R.id.accept_offer_container);
            itemIsSoldedContainer = (ViewStub) footerView.findViewById(R.id.item_is_sold);
            makeNewOfferContainer = footerView.findViewById(R.id.make_new_offer_container);
            payOptionsContainer = footerView.findViewById(R.id.pay_options_container);
            rateContainer = footerView.findViewById(R.id.rate_container);
            courierDetailsContainer = footerView.findViewById(R.id.courier_details_container);
            receiveItemContainer = footerView.findViewById(R.id.receive_item_container);
            shippingCostContainer = footerView.findViewById(R.id.shipping_cost_container);
            soldOutContainer = footerView.findViewById(R.id.sold_out_container);
            paymentErrorContainer = footerView.findViewById(R.id.payment_error_message_container);

            lastOfferContainer = footerView.findViewById(R.id.last_offer_container);
            rateTitle = (TextView) footerView.findViewById(R.id.rate_title);

            courierNameInput = (EditText) footerView.findViewById(R.id.courier_name_inpput);
            trackingNumberInput = (EditText) footerView.findViewById(R.id.tracking_number_inpput);
            newOfferAmountView = (EditText) footerView.findViewById(R.id.new_offer_amount);
            // Offer updates typed in the footer share the same amount limits as the main offer
            // field.
            newOfferAmountView.setFilters(PRICE_FILTERS);
            shippingCostInput = (EditText) footerView.findViewById(R.id.shipping_cost_input);
            // Only the hint colour is changed here; the shipping-cost text itself keeps the
            // layout's style.
            shippingCostInput.setHintTextColor(getResources().getColor(R.color.bidding_activity_shipping_cost_hint));
            shippingCostInput.setFilters(PRICE_FILTERS);

            // Must run after footerView is assigned, because it looks up its text view inside the
            // footer.
            setupPayOnlineDescriptionText();

            footerView.findViewById(R.id.decline_offer_button).setOnClickListener(this);
            footerView.findViewById(R.id.accept_offer_button).setOnClickListener(this);
            footerView.findViewById(R.id.make_new_offer_button).setOnClickListener(this);
            footerView.findViewById(R.id.pay_handle_button).setOnClickListener(this);
            footerView.findViewById(R.id.pay_online_button).setOnClickListener(this);
            footerView.findViewById(R.id.rate_button).setOnClickListener(this);
            footerView.findViewById(R.id.courier_details_confirm_button).setOnClickListener(this);
            footerView.findViewById(R.id.receive_item_button).setOnClickListener(this);
            footerView.findViewById(R.id.shipping_cost_cancel_button).setOnClickListener(this);
            footerView.findViewById(R.id.shipping_cost_add_button).setOnClickListener(this);
            footerView.findViewById(R.id.shipping_cost_learn_more).setOnClickListener(this);
            footerView.findViewById(R.id.order_problem_button).setOnClickListener(this);
        }
    }

    /**
     * Inserts a country-specific fragment into one shared description template and renders it as
     * HTML. "SG" and "MY" each get their own fragment; "PH" and every other code get the common
     * one. Tapping the text opens the purchasing help page.
     */
    private void setupPayOnlineDescriptionText() {
        TextView payOnlineTextView = (TextView) footerView.findViewById(R.id.pay_online_description_text);
        // Reads the country from the stored user profile, so a profile must already be present
        // when the footer is built.
        String userCountry = UserInfoManager.getInstance(this).getUserProfile().getUser().getCountry();
        switch (userCountry) {
            case "SG":
                payOnlineTextView.setText(Html.fromHtml(
                        getString(R.string.bidding_activity_pay_online_description, getString(R.string.bidding_activity_pay_online_description_sg))));
                break;
            case "MY":
                payOnlineTextView.setText(Html.fromHtml(
                        getString(R.string.bidding_activity_pay_online_description, getString(R.string.bidding_activity_pay_online_description_my))));
                break;
            case "PH":
            default:
                payOnlineTextView.setText(Html.fromHtml(
                        getString(R.string.bidding_activity_pay_online_description, getString(R.string.bidding_activity_pay_online_description_all))));
                break;
        }
        payOnlineTextView.setOnClickListener(this);
    }

    /**
     * Dispatches every click by view id. The owner name reacts only once itemMeta is known, and
     * both shipping-cost buttons go to one method with a flag saying which was pressed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_owner_name && itemMeta != null) {
            openUserProfile();
        } else if (v.getId() == R.id.make_offer_button) {
            makeOffer(false);
        } else if (v.getId() == R.id.make_new_offer_button) {
            makeOffer(true);
        } else if (v.getId() == R.id.send_message_button) {
            sendComment();
        } else if (v.getId() == R.id.accept_offer_button) {
            createOrder();
        } else if (v.getId() == R.id.decline_offer_button) {
            declineOffer();
        } else if (v.getId() == R.id.pay_handle_button) {
            setPayOptionMeetup();
        } else if (v.getId() == R.id.pay_online_button) {
            openPayOnlineScreen();
        } else if (v.getId() == R.id.courier_details_confirm_button) {
            setCourierDetails();
        } else if (v.getId() == R.id.receive_item_button) {
            markItemReceived();
        } else if (v.getId() == R.id.item_picture) {
            openItemDetails();
        } else if (v.getId() == R.id.shipping_cost_cancel_button || v.getId() == R.id.shipping_cost_add_button) {
            // The add button passes true and the cancel button false. The second argument starts
            // as false so that declining shipping still asks for confirmation.
            setShippingCost(v.getId() == R.id.shipping_cost_add_button, false);
        } else if (v.getId() == R.id.rate_button) {
            rateUser();
        } else if (v.getId() == R.id.pay_online_description_text) {
            HelpScreenActivity.showHelpScreen(this, "purchasing");
        } else if (v.getId() == R.id.shipping_cost_learn_more) {
            HelpScreenActivity.showHelpScreen(this, "selling");
        } else if (v.getId() == R.id.order_problem_button) {
            HelpScreenActivity.showHelpScreen(this, "problem");

            // The help page opens first; the analytics event is recorded afterwards, independent
            // of the page.
            AppEventManager.getInstance().createEvent(R.string.analytics_event_pressed_order_problem, this);
        }

    }

    /**
     * Resets the chat input. When the item is known it also puts the listed price into the offer
     * field; for example a price of 12.5 is passed through Utils.round with two decimals before
     * being shown.
     */
    private void clearFields() {
        sendMessageTextView.setText("");
        if (itemMeta != null) {
            offerAmountView.setText(Utils.round(itemMeta.getPrice().getAmount(), 2));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.bidding_flow_menu, menu);
        return true;
    }

    private void loadData() {
        loadData(false);
    }

    /**
     * A silent reload (pull-to-refresh or push) keeps the current screen visible, while a normal
     * reload hides the list and panels behind the loading indicator. Without a collection id
     * nothing is fetched and the offer bar is shown. Otherwise the flow replaces the current one,
     * and control always moves on to loadItem, even when the result is null.
     */
    private void loadData(final boolean silent) {
        if (!silent) {
            setLoading(true);
            showData(false);
            hideControls();
        }
        if (TextUtils.isEmpty(collectionId)) {
            showData(true);
            showMakeOffer(true);
        } else {
            getWebService().getBiddingFlow(collectionId, new ActivityDataRequestCallback<BiddingFlow>(this, this) {
                @Override
                public void onRetryClicked() {
                    // Retry repeats the load with the same silent flag, so a silent refresh stays
                    // silent.
                    loadData(silent);
                }

                @Override
                public void onHandledWebServiceResult(BiddingFlow result) {
                    if (result != null) {
                        flow = result;
                        if (flow.getCollection() != null) {
                            // conversation is replaced only when the flow has a collection;
                            // otherwise the previous list is kept.
                            conversation = flow.getCollection().getMessages();
                        }
                        // The header and price prefill are rebuilt only the first time itemMeta
                        // becomes known. An itemMeta passed in the intent is never overwritten by
                        // the summary.
                        if (itemMeta == null && flow.hasSummary()) {
                            itemMeta = flow.getSummary().getItemMeta();
                            setupTopContainer();
                            clearFields();
                        }
                    }
                    loadItem();
                }
            });
        }
    }

    /**
     * Has three outcomes. A cached item goes straight to rendering. A summary naming an item
     * triggers one fetch, then rendering. Without either, the loading state ends and setData is
     * not called, so no conversation or panels are rendered.
     */
    private void loadItem() {
        if (item != null) {
            setData();
            setLoading(false);
            showData(true);
        } else if (flow != null && flow.hasSummary() && flow.getSummary().getItemMeta() != null) {
            // The false argument is passed unchanged to getItemV3; its meaning is defined by the
            // web service.
            getWebService().getItemV3(flow.getSummary().getItemMeta().getItemID(), false, new ActivityDataRequestCallback<Item>(this, this) {
                @Override
                public void onRetryClicked() {
                    loadItem();
                }

                @Override
                public void onHandledWebServiceResult(Item result) {
                    item = result;
                    // Stops the pull-to-refresh spinner here because a silent reload may have
                    // started it; setData also calls refreshComplete.
                    pullToRefreshLayout.setRefreshing(false);
                    setData();
                    setLoading(false);
                    showData(true);
                }
            });
        } else {
            setLoading(false);
            showData(true);
        }
    }

    /**
     * The top bar appears only when itemMeta exists and has an image; otherwise the whole bar is
     * removed from layout. Glide loads the main image through the application context, so the
     * request is not bound to this activity.
     */
    private void setupTopContainer() {
        if (itemMeta != null && itemMeta.hasImage()) {
            topContainer.setVisibility(View.VISIBLE);

            itemTitleView.setText(itemMeta.getName());
            itemPriceView.setText(itemMeta.getPrice().getReadablePrice());
            itemImageView.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext())
                    .load(itemMeta.getMainImage())
                    .into(itemImageView);
        } else {
            topContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a loaded flow. The header names the other party: if the current user is the seller,
     * the buyer's name and last-seen time are shown, otherwise the seller's. The list, controls
     * and deep links are then handled only when the flow has a collection.
     */
    private void setData() {
        refreshComplete();

        boolean chatWithBuyer = UserInfoManager.getInstance(this).isSameUser(flow.getSummary().getItemMeta().getSeller().getUserID());
        itemOwnerNameView.setText(chatWithBuyer ?
                flow.getSummary().getBuyer().getName() :
                flow.getSummary().getSeller().getName());

        lastSeenSinceLabel.setText(DateTimeUtils.calculateLastSeenTime(
                this,
                chatWithBuyer ?
                        flow.getSummary().getBuyer().getLastSeenAt() :
                        flow.getSummary().getSeller().getLastSeenAt() ));

        if (flow != null && flow.getCollection() != null) {

            sellerId = flow.getCollection().getMeta().getSellerID();

            sendMessageButton.setEnabled(true);
            sendMessageTextView.setEnabled(true);

            if (conversation != null) {
                // Runs before the adapter is created or updated, so any locally added
                // payment-waiting message appears in the list and counts in the state checks
                // below.
                checkPendingOrders();
                if (list.getAdapter() == null) {
                    // The footer must be added before setAdapter. That way the list wraps the
                    // adapter in a HeaderViewListAdapter, which the else branch and showControls
                    // unwrap with a cast.
                    list.addFooterView(footerView);
                    list.setAdapter(new BiddingFlowMessageAdapter(this,
                            R.layout.item_bidding_flow_other,
                            UserInfoManager.getInstance(this).getAuthId(),
                            flow.getSummary(),
                            item,
                            conversation,
                            this));
                } else {
                    BiddingFlowMessageAdapter adapter = (BiddingFlowMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                    adapter.setMessages(conversation);
                }

                // Scrolls to the newest message, the last index of the conversation.
                list.setSelection(conversation.size() - 1);
            }

            updateDialogs();
            // Must follow the adapter setup, because the accept/decline path of showControls
            // unwraps the list adapter.
            updateBiddingFlowState();

            // Runs on every rendering of a collection, so the deep link is checked again after
            // each reload.
            handleDeepLinks();
        }
    }

    /**
     * The offer bar and the message bar are never shown together; showing one always hides the
     * other.
     */
    private void showMakeOffer(boolean show) {
        makeOfferContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            sendMessageContainer.setVisibility(View.GONE);
        } else {
            sendMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends either an update to the existing offer (from the footer field) or a first offer (from
     * the top bar field). Empty input only shows a toast, and the seller of the item is refused.
     * The amount is parsed as a BigDecimal and sent in the item's currency. A new offer stores the
     * returned collection id, records analytics, posts a sticky event about the item and reloads.
     */
    private void makeOffer(final boolean offerUpdate) {
        if (offerUpdate) {
            if (newOfferAmountView.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.bidding_activity_empty_offer, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (offerAmountView.getText().toString().length() == 0) {
            Toast.makeText(this, R.string.bidding_activity_empty_offer, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checks the seller id from itemMeta because sellerId may not be loaded yet when the first
        // offer is made.
        if (UserInfoManager.getInstance(this).isSameUser(itemMeta.getSeller().getUserID())) {
            Toast.makeText(this, R.string.bidding_activity_make_offer_for_own_item_error, Toast.LENGTH_LONG).show();
        } else {
            setLoading(true);
            showData(false);
            hideControls();
            Price offer = new Price();
            offer.setAmount(offerUpdate? new BigDecimal(newOfferAmountView.getText().toString()) :
                    new BigDecimal(offerAmountView.getText().toString()));
            offer.setCurrency(itemMeta.getPrice().getCurrency());
            // Set before the request, so finish reports RESULT_OK even if the request later fails.
            madeOffer = true;
            if (offerUpdate) {
                getWebService().updateOffer(collectionId, offer, new ActivityDataRequestCallback<Void>(this, this){

                    // The error handler restores the list and the offer bar so the user can edit
                    // the amount and try again.
                    @Override
                    protected void setError(Activity activity, Exception e) {
                        Toast.makeText(activity, R.string.bidding_activity_make_offer_error, Toast.LENGTH_LONG).show();
                        showData(true);
                        showMakeOffer(true);
                    }

                    @Override
                    public void onRetryClicked() {
                        makeOffer(offerUpdate);
                    }

                    @Override
                    public void onHandledWebServiceResult(Void result) {
                        loadData();
                    }
                });
            } else {
                getWebService().newOffer(itemMeta.getItemID(), offer, new ActivityDataRequestCallback<String>(this, this){
                    @Override
                    protected void setError(Activity activity, Exception e) {
                        Toast.makeText(BiddingFlowActivity.this, R.string.bidding_activity_make_offer_error, Toast.LENGTH_LONG).show();
                        showData(true);
                        showMakeOffer(true);
                    }

                    @Override
                    public void onRetryClicked() {
                        makeOffer(offerUpdate);
                    }

                    @Override
                    public void onHandledWebServiceResult(String result) {
                        collectionId = result;
                        if (getIntent() != null) {
                            // Writing the id back into the intent keeps it available to later
                            // reads of the intent, not only in the field.
                            getIntent().putExtra(BUNDLE_KEY_COLLECTION_ID, collectionId);
                        }
                        AppEventManager.getInstance().createEvent(R.string.mixpanel_event_made_offer, BiddingFlowActivity.this);
                        // A sticky event lets subscribers registered later still see that this
                        // item now has an offer.
                        EventBus.getDefault().postSticky(new ItemOfferMadeStateChangedEvent(itemMeta.getItemID(), true));
                        loadData();
                    }
                });
            }
        }
    }

    /**
     * Always offers the listed price. On success it does not reload; it goes straight to checkout
     * using the returned summary, because flow and sellerId are not loaded yet. The reload happens
     * in onActivityResult when checkout returns. On error the list is shown again but the offer
     * bar is not.
     */
    private void makeInstantOffer(final ItemMeta meta) {
        if (UserInfoManager.getInstance(this).isSameUser(meta.getSeller().getUserID())) {
            Toast.makeText(this, R.string.bidding_activity_make_offer_for_own_item_error, Toast.LENGTH_LONG).show();
        } else {
            setLoading(true);
            showData(false);
            hideControls();
            Price offer = new Price();
            offer.setAmount(meta.getPrice().getAmount());
            offer.setCurrency(meta.getPrice().getCurrency());
            madeOffer = true;
            // The request is keyed by itemMeta's item id; onCreate passes itemMeta itself as meta,
            // so both refer to the same item.
            getWebService().instantOffer(itemMeta.getItemID(), new ActivityDataRequestCallback<BiddingSummary>(this, this){
                @Override
                protected void setError(Activity activity, Exception e) {
                    Toast.makeText(BiddingFlowActivity.this, R.string.bidding_activity_make_offer_error, Toast.LENGTH_LONG).show();
                    showData(true);
                }

                @Override
                public void onRetryClicked() {
                    makeInstantOffer(meta);
                }

                @Override
                public void onHandledWebServiceResult(BiddingSummary result) {
                    setLoading(false);
                    collectionId = result.getBiddingFlowID();
                    EventBus.getDefault().postSticky(new ItemOfferMadeStateChangedEvent(itemMeta.getItemID(), true));
                    if (getIntent() != null) {
                        getIntent().putExtra(BUNDLE_KEY_COLLECTION_ID, collectionId);
                    }
                    AppEventManager.getInstance().createEvent(R.string.mixpanel_event_made_offer, BiddingFlowActivity.this);

                    // Uses the summary overload, which checks ownership with the seller id in the
                    // summary since sellerId has not been set yet.
                    openPayOnlineScreen(result);
                }
            });
        }
    }

    /**
     * Same path as a first offer from makeOffer, except that the amount is the listed price
     * instead of a typed value and there is no empty-field check. The retry handler repeats this
     * method with the same meta.
     */
    private void makeDirectOffer(final ItemMeta meta) {
        if (UserInfoManager.getInstance(this).isSameUser(meta.getSeller().getUserID())) {
            Toast.makeText(this, R.string.bidding_activity_make_offer_for_own_item_error, Toast.LENGTH_LONG).show();
        } else {
            setLoading(true);
            showData(false);
            hideControls();
            Price offer = new Price();
            offer.setAmount(meta.getPrice().getAmount());
            offer.setCurrency(meta.getPrice().getCurrency());
            madeOffer = true;
            getWebService().newOffer(itemMeta.getItemID(), offer, new ActivityDataRequestCallback<String>(this, this){
                @Override
                protected void setError(Activity activity, Exception e) {
                    Toast.makeText(BiddingFlowActivity.this, R.string.bidding_activity_make_offer_error, Toast.LENGTH_LONG).show();
                    showData(true);
                    showMakeOffer(true);
                }

                @Override
                public void onRetryClicked() {
                    makeDirectOffer(meta);
                }

                @Override
                public void onHandledWebServiceResult(String result) {
                    collectionId = result;
                    EventBus.getDefault().postSticky(new ItemOfferMadeStateChangedEvent(itemMeta.getItemID(), true));
                    if (getIntent() != null) {
                        getIntent().putExtra(BUNDLE_KEY_COLLECTION_ID, collectionId);
                    }
                    AppEventManager.getInstance().createEvent(R.string.mixpanel_event_made_offer, BiddingFlowActivity.this);
                    loadData();
                }
            });
        }
    }

    /**
     * Refuses an empty message with a toast. Otherwise it slides the message bar away, posts the
     * text and, on success, adds the message locally without a full reload. On error the bar is
     * brought back and the typed text is kept.
     */
    private void sendComment() {
        if (sendMessageTextView.getText().length() == 0) {
            Toast.makeText(this, R.string.bidding_flow_send_message_empty, Toast.LENGTH_SHORT).show();
        } else {
            // Captured as final so the success callback adds exactly the text that was sent, even
            // if the field changes meanwhile.
            final String textMessage = sendMessageTextView.getText().toString();
            setMessageBarLoading(true, true);

            getWebService().newChatMessage(collectionId, textMessage, new ActivityDataRequestCallback<String>(this, this) {
                @Override
                public void onRetryClicked() {
                    // Retry reads the text field again, so it resends whatever the field holds at
                    // that time.
                    sendComment();
                }

                @Override
                public void onHandledWebServiceResult(String result) {
                    addMessageToChat(result, textMessage);
                    sendMessageTextView.setText("");
                    setMessageBarLoading(false, true);
                }

                @Override
                protected void setError(Activity activity, Exception e) {
                    Toast.makeText(BiddingFlowActivity.this, R.string.bidding_activity_send_msg_error, Toast.LENGTH_LONG).show();
                    setMessageBarLoading(false, true);
                }
            });
        }
    }

    // appends a just posted message to the chat without reloading the whole flow
    private void addMessageToChat(String messageId, String messageText) {
        if (TextUtils.isEmpty(messageId)) {
            //something went wrong and we don't know id of newly posted message, so just reload
            loadData();
        } else {
            // Builds a local text message so it shows immediately. Its author is the seller from
            // the item meta when the current user is the seller, otherwise the summary's buyer.
            // The date is now and the partner read state is "sent".
            Message.Text newMessage = new Message.Text();
            newMessage.setMessageID(messageId);
            boolean isSeller = UserInfoManager.getInstance(this).isSameUser(flow.getSummary().getItemMeta().getSeller().getUserID());
            newMessage.setAuthor(isSeller ?
                    flow.getSummary().getItemMeta().getSeller() : flow.getSummary().getBuyer());
            newMessage.setPayload(messageText);
            newMessage.setRead(false);
            newMessage.setUpdatedDate(new Date());
            newMessage.setPartnerReadState("sent");

            // When no adapter exists yet, the footer is added and a new adapter is created over a
            // one-message list, following the same footer-first order as setData.
            if (list.getAdapter() == null) {
                list.addFooterView(footerView);
                list.setAdapter(new BiddingFlowMessageAdapter(this, R.layout.item_bidding_flow_other,
                        UserInfoManager.getInstance(this).getAuthId(), flow.getSummary(), item,
                        new ArrayList<Message>(Arrays.asList(newMessage)), this));
            } else {
                BiddingFlowMessageAdapter adapter = (BiddingFlowMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                adapter.addMessage(newMessage);
                adapter.notifyDataSetChanged();
            }
            list.setSelection(conversation.size() - 1);
        }
    }
    /**
     * Disables the button and field straight away so nothing can be sent twice during the delay.
     * After 300 ms both views play a 500 ms vertical slide: from 0 to 3000 pixels when loading
     * starts, and from 3000 back to 0 when it ends. fillAfter is false, so the views return to
     * their layout position once the animation finishes.
     */
    private void setMessageBarLoading(final boolean isLoading, boolean animate) {
        com.zenvavo.common.util.Utils.hideKeyboard(sendMessageTextView);

        sendMessageButton.setEnabled(false);
        sendMessageTextView.setEnabled(false);
        if (animate) {
            final TranslateAnimation animateBottom = new TranslateAnimation(0, 0, isLoading ? 0 : 3000, isLoading ? 3000 : 0);
            animateBottom.setDuration(500);
            animateBottom.setFillAfter(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When loading ends, the spinner is hidden before the bar slides back in, so
                    // the two do not overlap.
                    if (!isLoading) {
                        sendMessageLoadingIndicator.setVisibility(View.GONE);
                    }
                    sendMessageButton.startAnimation(animateBottom);
                    sendMessageTextView.startAnimation(animateBottom);
                    setMessageBarAvailability(!isLoading);
                }
            }, 300);
        } else {
            setMessageBarAvailability(!isLoading);
        }
    }

    /**
     * INVISIBLE keeps the button and field's space in the layout while the loading spinner is
     * shown in their place.
     */
    private void setMessageBarAvailability(boolean isAvailable) {
        sendMessageButton.setVisibility(isAvailable ? View.VISIBLE : View.INVISIBLE);
        sendMessageTextView.setVisibility(isAvailable ? View.VISIBLE : View.INVISIBLE);
        sendMessageLoadingIndicator.setVisibility(isAvailable ? View.GONE : View.VISIBLE);

        sendMessageButton.setEnabled(isAvailable);
        sendMessageTextView.setEnabled(isAvailable);
    }

    private void updateDialogs() {
        if (conversation != null && !conversation.isEmpty()) {
        }
    }

    /**
     * Hides every panel and may prompt the seller to mark the item sold. It then shows at most one
     * panel, chosen from the collection state, the summary state, the order state, the item state
     * and the message types. Each state check uses equals on the state string and reaches at most
     * one showControls call.
     */
    private void updateBiddingFlowState() {
        if (flow != null && flow.getCollection() != null) {
            hideControls();
            showMarkItemSoldDialog();

            if (flow.getCollection().getMeta().getState().equals("open")) {
                // In an open conversation a non-seller sees the sold-out panel when getItemState()
                // is 1. A seller with no order whose item has no shipping and state 0 is first
                // asked for a shipping cost. Any other seller gets accept/decline, and a buyer in
                // an open conversation gets no panel, only the message bar.
                if (!isItemOwner() && getItemState() == 1) {
                    showControls(Controls.SOLD_OUT);
                } else if (isItemOwner() && !flow.getSummary().hasOrder() && item != null && !item.hasWithShipping() && item.getState() == 0) {
                    showControls(Controls.SHIPPING_COST);
                } else if (isItemOwner()) {
                    showControls(Controls.ACCEPT_DECLINE_OFFFER);
                }
            } else if (flow.getSummary().getBiddingFlowState().equals("declined") || flow.getSummary().getBiddingFlowState().equals("closed")){
                // After a declined or closed conversation only the buyer can act, and only if the
                // summary's item state is 0.
                if (!isItemOwner() && flow.getSummary().getItemState() == 0) {
                    showControls(Controls.MAKE_NEW_OFFER);
                }
            } else if (flow.getCollection().getMeta().getState().equals("accepted") && flow.getSummary().hasOrder()) {
                // A payment-fraud message with a declined order shows the buyer an error panel
                // whose text includes the order id. Any payment-waiting message, including the one
                // checkPendingOrders adds, suppresses every panel.
                if (isBiddingContainMessage(Message.PaymentFraud.class, null) && !isItemOwner()
                        && flow.getSummary().getOrder().getState().equals("declined")) {
                    showControls(Controls.PAYMENT_ERROR, getString(R.string.bidding_activity_incomplete_title),
                            String.format(getString(R.string.bidding_activity_incomplete_msg), flow.getSummary().getOrder().getOrderID()));
                } else if (isBiddingContainMessage(Message.PaymentWaiting.class, null)
                        || isBiddingContainMessage(Message.PaymentWaitingCash.class, null)) {
                    // payment pending or cash payment waiting state
                    // nothing to do
                } else if (!isItemOwner() && flow.getSummary().getOrder().getState().equals("declined")) {
                    showAppropriatePayOption();
                } else if (flow.getSummary().getOrder().getState().equals("new")) {
                    // A new order lets the buyer pay while the cached item state is 0; otherwise
                    // the buyer sees sold out. The seller gets no panel here.
                    if (!isItemOwner() && item.getState() == 0) {
                        showAppropriatePayOption();
                    } else if (!isItemOwner()){
                        showControls(Controls.SOLD_OUT);
                    }
                } else if (flow.getSummary().getOrder().getState().equals("meetup_confirmed")) {
                    // After a confirmed meetup, a user who has not left a rating yet gets the
                    // rating panel. The title differs by role and the seller's name links to the
                    // seller's profile.
                    if (UserInfoManager.getInstance(this).hasUserInfo() &&
                            !isRatingLeft(UserInfoManager.getInstance(this).getUserProfile().getUser().getUserID())) {
                        rateTitle.setVisibility(View.VISIBLE);
                        int titleRes = !isItemOwner() ? R.string.bidding_activity_link_rate_title :
                                R.string.bidding_activity_rate_link_title_seller;
                        rateTitle.setText(getString(titleRes, flow.getSummary().getBuyer().getName()));
                        LinksHelper.applyLinks(this, rateTitle, Collections.singletonList(
                                new LinksHelper.LinkDescriptor(flow.getSummary().getItemMeta().getSeller().getName(), R.color.bidding_link_blue,
                                        new UserNameLinkListener(flow.getSummary().getItemMeta().getSeller().getUserID())))
                        );
                        showControls(Controls.RATE);
                    } else if (isItemOwner() && isRatingLeft(flow.getSummary().getBuyer().getUserID()) && !isRatingLeft(flow.getSummary().getItemMeta().getSeller().getUserID())) {
                        rateTitle.setVisibility(View.VISIBLE);

                        rateTitle.setText(getString(R.string.bidding_flow_system_link_item_received,
                                flow.getSummary().getBuyer().getName(), getString(R.string.bidding_flow_system_received_message)));

                        LinksHelper.applyLinks(this, rateTitle, Arrays.asList(
                                new LinksHelper.LinkDescriptor(flow.getSummary().getBuyer().getName(), R.color.bidding_link_blue,
                                        new UserNameLinkListener(flow.getSummary().getBuyer().getUserID())),
                                new LinksHelper.LinkDescriptor(getString(R.string.bidding_flow_system_received_message), R.color.bidding_link_orange, null)));

                        showControls(Controls.RATE);
                    }
                } else if (flow.getSummary().getOrder().getState().equals("paid")) {
                    // A paid order waits for the seller to enter courier and tracking details.
                    if (isItemOwner()) {
                        showControls(Controls.COURIER_DETAILS);
                    }
                } else if (flow.getSummary().getOrder().getState().equals("shipped")) {
                    // A shipped order waits for the buyer to confirm receipt.
                    if (!isItemOwner()) {
                        showControls(Controls.RECEIVE_ITEM);
                    }
                } else if (flow.getSummary().getOrder().getState().equals("received")) {
                    // After receipt the buyer is offered a rating until a rating by the current
                    // user exists. The seller is offered one once the buyer has rated and the
                    // seller has not.
                    if (!isItemOwner() && UserInfoManager.getInstance(this).hasUserInfo() &&
                            !isRatingLeft(UserInfoManager.getInstance(this).getUserProfile().getUser().getUserID())) {
                        rateTitle.setVisibility(View.VISIBLE);
                        LinksHelper.applyLinks(this, rateTitle, Collections.singletonList(
                                new LinksHelper.LinkDescriptor(getString(R.string.bidding_flow_system_received_message), R.color.bidding_link_orange, null))
                        );
                        showControls(Controls.RATE);
                    } else if (isItemOwner() && !isRatingLeft(flow.getSummary().getItemMeta().getSeller().getUserID()) && isRatingLeft(flow.getSummary().getBuyer().getUserID())) {
                        rateTitle.setVisibility(View.VISIBLE);

                        rateTitle.setText(getString(R.string.bidding_flow_system_link_item_received,
                                flow.getSummary().getBuyer().getName(), getString(R.string.bidding_flow_system_received_message)));

                        LinksHelper.applyLinks(this, rateTitle, Arrays.asList(
                                new LinksHelper.LinkDescriptor(flow.getSummary().getBuyer().getName(), R.color.bidding_link_blue,
                                        new UserNameLinkListener(flow.getSummary().getBuyer().getUserID())),
                                new LinksHelper.LinkDescriptor(getString(R.string.bidding_flow_system_received_message), R.color.bidding_link_orange, null)));
                        showControls(Controls.RATE);
                    }
                }
            }
        }
    }

    /**
     * Prefers the item state in the loaded summary, then the cached item's state, and returns 0
     * when neither is available.
     */
    private int getItemState() {
        return (flow != null && flow.hasSummary()) ? flow.getSummary().getItemState() :
                (item != null) ? item.getState() : 0;
    }

    /**
     * True when the conversation holds a Rating message written by the given user.
     */
    private boolean isRatingLeft(String userId) {
        return isBiddingContainMessage(Message.Rating.class, userId);
    }

    /**
     * Matches message classes exactly with getClass().equals, so subclasses of msgType do not
     * count. An empty or null authorId matches any author. For example, with authorId "42" only a
     * message of that class whose author id is "42" returns true. Before a flow has loaded it
     * always returns false.
     */
    private boolean isBiddingContainMessage(Class<? extends Message> msgType, String authorId) {
        if (conversation != null && flow != null) {
            Iterator<Message> iterator = conversation.iterator();
            while (iterator.hasNext()) {
                Message msg = iterator.next();
                if (msg.getClass().equals(msgType)) {
                    if (TextUtils.isEmpty(authorId) || msg.getAuthor().getUserID().equals(authorId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a buyer with an order and a loaded item: an item without shipping skips the choice and
     * goes straight to the meetup request, which contacts the server and reloads. An item with
     * shipping shows the pay options panel.
     */
    private void showAppropriatePayOption() {
        if (flow.getSummary().hasOrder() && !isItemOwner() && item!= null) {
            if (!item.isWithShipping()) {
                setPayOptionMeetup();
            } else {
                showControls(Controls.PAY_OPTIONS);
            }
        }
    }

    /**
     * Hides every footer panel, closes the keyboard for both offer fields and shows the message
     * bar again through showMakeOffer(false).
     */
    private void hideControls() {
        controlsContainer.setVisibility(View.GONE);
        acceptDeclineControlContainer.setVisibility(View.GONE);
        itemIsSoldedContainer.setVisibility(View.GONE);
        makeNewOfferContainer.setVisibility(View.GONE);
        payOptionsContainer.setVisibility(View.GONE);
        rateContainer.setVisibility(View.GONE);
        courierDetailsContainer.setVisibility(View.GONE);
        receiveItemContainer.setVisibility(View.GONE);
        shippingCostContainer.setVisibility(View.GONE);
        soldOutContainer.setVisibility(View.GONE);
        paymentErrorContainer.setVisibility(View.GONE);

        com.zenvavo.common.util.Utils.hideKeyboard(newOfferAmountView);
        com.zenvavo.common.util.Utils.hideKeyboard(offerAmountView);

        showMakeOffer(false);
    }

    /**
     * Shows the outer footer and then the one container for the given id. args is used only by
     * PAYMENT_ERROR, where the first value is the title and the second the message; with fewer
     * than two values the layout's default text stays.
     */
    private void showControls(int controls, String... args) {
        controlsContainer.setVisibility(View.VISIBLE);
        switch (controls) {
            case Controls.MAKE_NEW_OFFER:
                makeNewOfferContainer.setVisibility(View.VISIBLE);
                // Entering a new offer replaces the message bar; the amount field receives focus.
                sendMessageContainer.setVisibility(View.GONE);
                EditText editText =(EditText) makeNewOfferContainer.findViewById(R.id.new_offer_amount);
                editText.requestFocus();
                break;
            case Controls.ACCEPT_DECLINE_OFFFER:
                // Accept and decline are offered only while the cached item's state is 0; any
                // other state shows the sold-item notice instead. The summary of the latest offer
                // appears only when the conversation has more than one message.
                if (item.getState() == 0) {
                    acceptDeclineControlContainer.setVisibility(View.VISIBLE);
                    if (flow.getCollection().getMessages().size() > 1) {
                        lastOfferContainer.setVisibility(View.VISIBLE);
                        ((TextView) lastOfferContainer.findViewById(R.id.message)).setText(getString(R.string.bidding_flow_system_link_offer,
                                flow.getSummary().getOffer().getReadablePrice(), flow.getSummary().getBuyer().getName()));
                        // Walks the messages from newest to oldest and stops at the first Offer or
                        // OfferUpdated, so the time shown belongs to the latest offer.
                        for (int i = flow.getCollection().getMessages().size() - 1; i >= 0; i--) {
                            Message message = (Message) flow.getCollection().getMessages().get(i);
                            if (message instanceof Message.Offer || message instanceof Message.OfferUpdated) {
                                ((TextView) lastOfferContainer.findViewById(R.id.time)).setText(DateTimeUtils.calculateTimeDiff(
                                        this, message.getUpdatedDate()));
                                break;
                            }
                        }
                        // The buyer-name link takes its click handler from the adapter, so the
                        // list adapter must already be set when this runs.
                        List<LinksHelper.LinkDescriptor> links = Arrays.asList(
                                new LinksHelper.LinkDescriptor(flow.getSummary().getOffer().getReadablePrice(), R.color.bidding_link_orange),
                                new LinksHelper.LinkDescriptor(flow.getSummary().getBuyer().getName(), R.color.bidding_link_blue,
                                        ((BiddingFlowMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).retrieveUserLinkClickListener(
                                                flow.getSummary().getBuyer().getUserID())));
                        LinksHelper.applyLinks(this, (TextView) lastOfferContainer.findViewById(R.id.message), links);
                    }
                } else {
                    itemIsSoldedContainer.setVisibility(View.VISIBLE);
                }
                break;
            case Controls.PAY_OPTIONS:
                payOptionsContainer.setVisibility(View.VISIBLE);
                // For items with insta-buy enabled and a user country of "MY", the meetup option
                // is hidden. The message bar is then shown only once the order is paid and hidden
                // for any other order state.
                if (flow.hasSummary() && flow.getSummary().getItemMeta().isInstaBuyEnabled()
                        && com.obvafen.client.tool.Utils.getUserCountry(this).equals("MY")) {
                    findViewById(R.id.pay_handle_container).setVisibility(View.GONE);
                    if (flow.getSummary().hasOrder() && flow.getSummary().getOrder().getState().equals("paid")) {
                        sendMessageContainer.setVisibility(View.VISIBLE);
                    } else if (flow.getSummary().hasOrder() && !flow.getSummary().getOrder().getState().equals("paid")) {
                        sendMessageContainer.setVisibility(View.GONE);
                    }
                }
                break;
            case Controls.RATE:
                rateContainer.setVisibility(View.VISIBLE);
                break;
            case Controls.RECEIVE_ITEM:
                receiveItemContainer.setVisibility(View.VISIBLE);
                break;
            case Controls.COURIER_DETAILS:
                courierDetailsContainer.setVisibility(View.VISIBLE);
                break;
            case Controls.SHIPPING_COST:
                shippingCostContainer.setVisibility(View.VISIBLE);
                break;
            case Controls.SOLD_OUT:
                soldOutContainer.setVisibility(View.VISIBLE);
                break;
            case Controls.PAYMENT_ERROR:
                paymentErrorContainer.setVisibility(View.VISIBLE);
                if (args != null && args.length >= 2) {
                    ((TextView) paymentErrorContainer.findViewById(R.id.order_error_title)).setText(args[0]);
                    ((TextView) paymentErrorContainer.findViewById(R.id.order_error_msg)).setText(args[1]);
                }
                break;
        }
    }

    /**
     * Returns false until sellerId is known, so every seller-only action is blocked before the
     * first load.
     */
    private boolean isItemOwner() {
        return sellerId != null ? UserInfoManager.getInstance(this).isSameUser(sellerId) : false;
    }

    /**
     * Same check against an explicitly given seller id, for use before sellerId has been loaded.
     */
    private boolean isItemOwner(String sellerId) {
        return sellerId != null ? UserInfoManager.getInstance(this).isSameUser(sellerId) : false;
    }

    /**
     * Accepting an offer is allowed only for the seller of a loaded conversation with no order yet
     * and a cached item. After confirmation it builds an order. The net amount is the offer, the
     * total is the offer plus the item's shipping cost, and the delivery method is always
     * "shipping"; for example an offer of 100 with shipping 8 gives net 100 and total 108.
     */
    private void createOrder() {
        if (isItemOwner() && !TextUtils.isEmpty(collectionId) && flow != null && flow.hasSummary() && !flow.getSummary().hasOrder() && item != null) {
            ConfirmationDialog dialog = new ConfirmationDialog();
            Bundle bundle = new Bundle();
            bundle.putString("key_title", getString(R.string.bidding_confirm_sale_alert_title));
            bundle.putString("key_text", getString(R.string.bidding_confirm_sale_alert_message));
            bundle.putString("confirm_button_text", getString(R.string.bidding_confirm_sale_confirm_text));
            bundle.putString("cancel_button_text", getString(R.string.bidding_confirm_sale_cancel_text));

            dialog.setArguments(bundle);
            dialog.setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onConfirm(int requestCode) {
                    hideControls();
                    showData(false);
                    setLoading(true);

                    OrderInsertion orderInsert = new OrderInsertion();
                    orderInsert.setBiddingChannelID(collectionId);
                    orderInsert.setBuyerID(flow.getSummary().getBuyer().getUserID());
                    orderInsert.setCurrency(flow.getSummary().getOffer().getCurrency());
                    orderInsert.setItemID(flow.getSummary().getItemMeta().getItemID());
                    orderInsert.setNetAmount(flow.getSummary().getOffer().getAmount());
                    // The seller id is converted with Integer.valueOf, so it has to be a numeric
                    // string.
                    orderInsert.setSellerID(Integer.valueOf(flow.getSummary().getItemMeta().getSeller().getUserID()));
                    orderInsert.setTotal(flow.getSummary().getOffer().getAmount().add(item.getShippingCost()));
                    orderInsert.setDeliveryMethod("shipping");
                    orderInsert.setShippingCost(item.getShippingCost());

                    getWebService().createOrder(orderInsert, new ActivityDataRequestCallback<Order>(BiddingFlowActivity.this, BiddingFlowActivity.this) {
                        @Override
                        public void onRetryClicked() {
                            // Retrying calls createOrder again, which shows the confirmation
                            // dialog once more before resending.
                            createOrder();
                        }

                        @Override
                        public void onHandledWebServiceResult(Order result) {
                            loadData();

                            AppEventManager.getInstance().createEvent(R.string.analytics_event_accepted_offer, BiddingFlowActivity.this );
                        }
                    });

                    // These analytics events are sent as soon as the request is dispatched, before
                    // its result. The accepted-offer event is sent only on success.
                    AppEventManager.getInstance().createEvent(R.string.analytics_event_item_sold, BiddingFlowActivity.this);
                    AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                            R.string.analytics_event_screen_bid_category,
                            R.string.analytics_event_screen_bid_action_accept_offer,
                            R.string.analytics_event_screen_bid_label_accept_offer,
                            BiddingFlowActivity.this));
                }

                @Override
                public void onCancel(int requestCode) {

                }
            });
            dialog.show(getSupportFragmentManager().beginTransaction(), ConfirmationDialog.class.getSimpleName());
        }
    }

    /**
     * Seller-only. After the server confirms, the local collection state is set to "declined" and
     * the screen reloads from the server.
     */
    private void declineOffer() {
        if (isItemOwner()) {
            hideControls();
            showData(false);
            setLoading(true);
            AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                    R.string.analytics_event_screen_bid_category,
                    R.string.analytics_event_screen_bid_action_decline_offer,
                    R.string.analytics_event_screen_bid_label_decline_offer,
                    this));
            getWebService().declineOffer(collectionId, new ActivityDataRequestCallback<Void>(this, this) {
                @Override
                public void onRetryClicked() {
                    declineOffer();
                }

                @Override
                public void onHandledWebServiceResult(Void result) {
                    flow.getCollection().getMeta().setState("declined");
                    loadData();
                }
            });
        }
    }

    /**
     * Buyer-only withdrawal of the offer, reached through the adapter's cancel action. It needs an
     * existing collection id, and after success it reloads with the local state set to "closed".
     */
    private void cancelOffer() {
        if (!TextUtils.isEmpty(collectionId) && !isItemOwner()) {
            hideControls();
            showData(false);
            setLoading(true);
            getWebService().cancelOffer(collectionId, new ActivityDataRequestCallback<Void>(this, this) {
                @Override
                public void onRetryClicked() {
                    cancelOffer();
                }

                @Override
                public void onHandledWebServiceResult(Void result) {
                    flow.getCollection().getMeta().setState("closed");
                    loadData();
                }
            });

        }
    }

    /**
     * Buyer-only. It needs a loaded order and an item that is still publicly visible; otherwise a
     * toast says the item is no longer available. It moves the order to "meetup_confirmed" and
     * reloads, which leads updateBiddingFlowState to the rating stage.
     */
    private void setPayOptionMeetup() {
        if (!isItemOwner() && flow != null && flow.getSummary().hasOrder()) {
            if (item.isPubliclyVisible()) {
                hideControls();
                showData(false);
                setLoading(true);
                getWebService().setOrderState("meetup_confirmed", flow.getSummary().getOrder().getOrderID(), new ActivityDataRequestCallback<Order>(this, this) {
                    @Override
                    public void onRetryClicked() {
                        setPayOptionMeetup();
                    }

                    @Override
                    public void onHandledWebServiceResult(Order result) {
                        loadData();
                        AppEventManager.getInstance().createEvent(R.string.analytics_event_made_order, BiddingFlowActivity.this);
                    }
                });

                // These analytics events are recorded when the request is sent; the made-order
                // event waits for success.
                AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                        R.string.analytics_event_screen_bid_category,
                        R.string.analytics_event_screen_bid_action_pay_we_ll_handle_it,
                        R.string.analytics_event_screen_bid_label_button_react_offer,
                        this));
                AppEventManager.getInstance().createEvent(R.string.analytics_event_pressed_we_handle_it, this);
            } else {
                Toast.makeText(this, getString(R.string.bidding_item_no_longer_available_string), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Buyer-only, for a loaded order on a publicly visible item. For a user country of "MY" it
     * opens checkout with the order and collection id, and its result is handled in
     * onActivityResult. For every other country it only shows a notice dialog.
     */
    private void openPayOnlineScreen() {
        if (flow != null && flow.getSummary().hasOrder() && !isItemOwner()) {
            if (item.isPubliclyVisible()) {

                AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                        R.string.analytics_event_screen_bid_category,
                        R.string.analytics_event_screen_bid_action_pay_online,
                        R.string.analytics_event_screen_bid_label_button_react_offer,
                        this));
                AppEventManager.getInstance().createEvent(R.string.analytics_event_pressed_pay_online, this);

                if (com.obvafen.client.tool.Utils.getUserCountry(this).equals("MY")) {
                    Intent intent = new Intent(this, CheckoutActivity.class);
                    intent.putExtra("bundle_key_order", flow.getSummary().getOrder());
                    intent.putExtra("collection_id", collectionId);
                    startActivityForResult(intent, CheckoutActivity.REQUEST_CODE_CHECKOUT);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                            this, android.R.style.Theme_Holo_Light_Dialog))
                            .setMessage("Online payment is coming soon!")
                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    dialog.show();
                }
            } else {
                Toast.makeText(this, getString(R.string.bidding_item_no_longer_available_string), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used right after an instant offer, before any flow is loaded, so it reads the order and
     * seller id from the given summary. It uses the instant-checkout request code, and
     * onActivityResult reloads on that code even when checkout is cancelled.
     */
    private void openPayOnlineScreen(BiddingSummary biddingSummary) {
        if (biddingSummary.hasOrder() && !isItemOwner(biddingSummary.getItemMeta().getSeller().getUserID())) {

            if (com.obvafen.client.tool.Utils.getUserCountry(this).equals("MY")) {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.putExtra("bundle_key_order", biddingSummary.getOrder());
                intent.putExtra("collection_id", biddingSummary.getBiddingFlowID());
                startActivityForResult(intent, CheckoutActivity.REQUEST_CODE_INSTANT_CHECKOUT);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                        this, android.R.style.Theme_Holo_Light_Dialog))
                        .setMessage("Online payment is coming soon!")
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.show();
            }
        }
    }

    /**
     * Seller-only, while the order is paid. Both courier name and tracking number must be filled
     * in. They are sent with the tracking number first, and the reload after success shows the
     * shipped state.
     */
    private void setCourierDetails() {
        if (flow != null && flow.getSummary().hasOrder() && flow.getSummary().getOrder().getState().equals("paid") && isItemOwner()) {
            if (courierNameInput.getText().length() == 0 || trackingNumberInput.getText().length() == 0) {
                Toast.makeText(this, R.string.bidding_activity_error_empty_tracking, Toast.LENGTH_SHORT).show();
            } else {
                showData(false);
                setLoading(true);
                AppEventManager.getInstance().createEvent(R.string.analytics_event_pressed_shipped_item, this);
                getWebService().setOrderShipped(flow.getSummary().getOrder().getOrderID(),
                        trackingNumberInput.getText().toString(),
                        courierNameInput.getText().toString(),
                        new ActivityDataRequestCallback<Order>(this, this){
                            @Override
                            public void onRetryClicked() {
                                setCourierDetails();
                            }

                            @Override
                            public void onHandledWebServiceResult(Order result) {
                                loadData();
                            }
                        });
            }
        }
    }

    /**
     * Buyer-only, while the order is shipped. It sets the order to "received" and reloads; the
     * analytics event is recorded when the request is sent.
     */
    private void markItemReceived() {
        if (flow != null && flow.getSummary().hasOrder() && flow.getSummary().getOrder().getState().equals("shipped") && !isItemOwner()) {
            showData(false);
            setLoading(true);
            getWebService().setOrderState("received", flow.getSummary().getOrder().getOrderID(), new ActivityDataRequestCallback<Order>(this, this) {
                @Override
                public void onRetryClicked() {
                    markItemReceived();
                }

                @Override
                public void onHandledWebServiceResult(Order result) {
                    loadData();
                }
            });
            AppEventManager.getInstance().createEvent(R.string.analytics_event_pressed_received_item, this);
        }
    }

    /**
     * Opens the profile of the other party, matching the name shown in the header.
     */
    private void openUserProfile() {
        if (flow != null && flow.getSummary() != null) {
            boolean chatWithBuyer = UserInfoManager.getInstance(this).isSameUser(flow.getSummary().getItemMeta().getSeller().getUserID());
            ProfileActivity.openProfile(this, chatWithBuyer ?
                    flow.getSummary().getBuyer().getUserID() :
                    flow.getSummary().getItemMeta().getSeller().getUserID());
        }
    }

    private void openItemDetails() {
        if (itemMeta != null) {
            ItemDetailActivity.openItemDetails(this, itemMeta.getItemID());
        }
    }

    /**
     * Sets or declines shipping for the cached item by sending a full item update built from the
     * cached fields. Declining first shows a confirmation dialog, which re-enters this method with
     * confirmed set to true. Adding needs a non-empty cost, for example "5" gives withShipping
     * true and cost 5. Declining sends cost zero.
     */
    @SuppressLint("CommitTransaction")
    private void setShippingCost(final boolean addShipping, final boolean confirmed) {
        if (item != null) {
            if (addShipping && shippingCostInput.getText().length() == 0) {
                Toast.makeText(this, R.string.bidding_activity_shipping_cost_enter_warn, Toast.LENGTH_LONG).show();
            } else {
                com.zenvavo.common.util.Utils.hideKeyboard(shippingCostInput);
                final Item itemUpdate = new Item();
                itemUpdate.setItemID(item.getItemID());
                itemUpdate.setPrice(item.getPrice());
                itemUpdate.setName(item.getName());
                itemUpdate.setDescription(item.getDescription());
                itemUpdate.setCategory(item.getCategory());
                itemUpdate.setLocation(item.getLocation());
                itemUpdate.setCondition(item.getCondition());
                itemUpdate.setWithShipping(addShipping);
                itemUpdate.setBiddingChannelID(collectionId);
                itemUpdate.setShippingCost(addShipping ? new BigDecimal(shippingCostInput.getText().toString()) : BigDecimal.ZERO);
                // Only the decline path waits for confirmation; adding a cost is sent immediately.
                if (!addShipping && !confirmed) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_title", getString(R.string.bidding_activity_shipping_cost_reject_title));
                    bundle.putString("key_text", getString(R.string.bidding_activity_shipping_cost_reject_msg));
                    bundle.putString("confirm_button_text", getString(R.string.bidding_activity_shipping_cost_reject_yes));
                    ConfirmationDialog dialog = new ConfirmationDialog();
                    dialog.setArguments(bundle);
                    dialog.setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onConfirm(int requestCode) {
                            setShippingCost(addShipping, true);
                        }

                        @Override
                        public void onCancel(int requestCode) {
                            // do nothing
                        }
                    });
                    dialog.show(getSupportFragmentManager().beginTransaction(), ConfirmationDialog.TAG, true);
                } else {
                    showData(false);
                    setLoading(true);
                    getWebService().updateItem(itemUpdate, new ActivityDataRequestCallback<Void>(this, this) {
                        @Override
                        public void onRetryClicked() {
                            setShippingCost(addShipping, confirmed);
                        }

                        @Override
                        public void onHandledWebServiceResult(Void result) {
                            // loadItem never refetches a cached item, so the new shipping flag and
                            // cost are copied into it here. Without this, the next reload would
                            // still ask the seller for a shipping cost.
                            if (item != null) {
                                item.setWithShipping(itemUpdate.isWithShipping());
                                item.setShippingCost(itemUpdate.getShippingCost());
                            }
                            loadData();
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the rating screen for the other party, from the seller or buyer perspective according
     * to ownership. It needs item and flow loaded, and a RESULT_OK from that screen triggers a
     * reload.
     */
    private void rateUser() {
        Intent intent = new Intent(this, RatingActivity.class);

        intent.putExtra("item_id", item.getItemID());
        intent.putExtra("perspective", isItemOwner() ? "seller" : "buyer" );
        intent.putExtra("user", isItemOwner() ? (Serializable) flow.getSummary().getBuyer()
                : (Serializable) flow.getSummary().getItemMeta().getSeller());

        startActivityForResult(intent, RatingActivity.REQUEST_RATE_USER);
    }

    /**
     * When an accepted order is still queued for post-processing by PaymentProcessingManager, it
     * appends a local PaymentWaiting message authored by the seller, with the flow id as message
     * id. That message makes updateBiddingFlowState show no panel. The check for an existing
     * PaymentWaiting message keeps it to one per list.
     */
    private void checkPendingOrders() {
        if (conversation != null && flow != null && flow.getSummary() != null && flow.getSummary().hasOrder() &&
                flow.getCollection().getMeta().getState().equals("accepted") &&
                PaymentProcessingManager.getInstance(this).hasOrderForPostProcess(flow.getSummary().getOrder().getOrderID()) &&
                !isBiddingContainMessage(Message.PaymentWaiting.class, null)) {
            Message.PaymentWaiting msg = new Message.PaymentWaiting();

            msg.setAuthor(flow.getSummary().getItemMeta().getSeller());
            msg.setMessageID(flow.getSummary().getBiddingFlowID());
            msg.setRead(false);
            msg.setUpdatedDate(new Date());
            conversation.add(msg);

            // Asks the manager to work through its queued records once the waiting message has
            // been added.
            PaymentProcessingManager.getInstance(this).processRecords();
        }
    }

    /**
     * Prompts the seller to mark the item sold once a Shipped message or a buyer rating exists and
     * the summary's item state is not 1. A local record keyed by the user id and the collection id
     * limits the prompt to once per conversation on this device. The answer arrives in onConfirm
     * with REQUEST_SOLD_ITEM.
     */
    private void showMarkItemSoldDialog() {
        if (isItemOwner() && flow != null) {
            if (isBiddingContainMessage(Message.Shipped.class, null)
                    || isRatingLeft(flow.getSummary().getBuyer().getUserID())) {
                if (flow.getSummary().getItemMeta().getState() != 1) {
                    SugarLoader.SugarLoaderListener listener = new SugarLoader.SugarLoaderListener() {
                        @Override
                        public void onLoad(List<? extends SugarRecord> result) {
                            // The lookup is asynchronous, so the activity may be finishing by the
                            // time it returns; nothing is shown then.
                            if (!isFinishing() && !TextUtils.isEmpty(collectionId)) {
                                if (result == null || result.size() <= 0) {
                                    showConfirmDialog(getString(R.string.bidding_activity_mark_item_sold_title),
                                            getString(R.string.bidding_activity_mark_item_sold_msg),
                                            getString(R.string.bidding_activity_mark_item_sold_confirm),
                                            getString(R.string.bidding_activity_mark_item_sold_cancel),
                                            REQUEST_SOLD_ITEM,
                                            false,
                                            BiddingFlowActivity.this);

                                    // The record is saved when the dialog is shown, not when it is
                                    // answered, so cancelling also stops later prompts.
                                    SoldItemNotification.saveInTx(new SoldItemNotification(UserInfoManager.getInstance(getApplicationContext()).getAuthId(), collectionId));
                                }
                            }
                        }
                    };
                    SugarLoader loader = new SugarLoader();
                    loader.load(this, SoldItemNotification.class, listener, "user_id=? AND collection_id=?", UserInfoManager.getInstance(this).getAuthId(), collectionId);
                }
            }
        }
    }

    /**
     * Waits 500 ms so the list and panels are in place, then opens the rating screen when the view
     * extra equals "leave_review" and the activity is not finishing.
     */
    private void handleDeepLinks() {
        if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_VIEW_TO_OPEN)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getStringExtra(BUNDLE_KEY_VIEW_TO_OPEN).equals("leave_review") && !isFinishing()) {
                        rateUser();
                    }
                }
            }, 500);

        }
    }

    @Override
    public void onUserProfileClick(String userId) {
        ProfileActivity.openProfile(this, userId);
    }

    /**
     * The clicked message is not used; the whole offer of this collection is withdrawn.
     */
    @Override
    public void onOfferCancelClick(Message message) {
          cancelOffer();
    }

    /**
     * Shows the new-offer panel, then switches stackFromBottom off and back on, 200 ms apart,
     * while the transcript mode always scrolls. This pushes the list to its end so the footer
     * panel is visible.
     */
    @Override
    public void onOfferEditClick(Message message) {
        showControls(Controls.MAKE_NEW_OFFER);
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    list.setStackFromBottom(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.setStackFromBottom(true);
                        }
                    }, 200);
                }
            }, 200);
        }
    }

    @Override
    public void onEmailClicked(String email) {
        // Opens a chooser for a send intent with the address in the recipient field; the MIME type
        // is passed as "plain/text".
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(send, getString(R.string.bidding_email_client_chooser_message)));
    }

    @Override
    public void onBalanceUpdatedClick() {
        startActivity(new Intent(this, WithdrawActivity.class));
    }

    /**
     * Up navigation closes the screen and the help item opens the bidding help page. Both paths
     * return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_item_help){
            HelpScreenActivity.showHelpScreen(this, "bidding");
        }
        return false;
    }

    /**
     * Reports RESULT_OK to the caller only when an offer request was started during this visit.
     */
    @Override
    public void finish() {
        if (madeOffer) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * Handles only pushes of payload type "b" whose collection id equals this screen's, reloading
     * silently and returning true. Every other push, or one arriving while finishing, returns
     * false.
     */
    @Override
    public boolean onHandleNotification(Push message) {
        if (this != null && !isFinishing() &&
                message != null &&
                message.getPayload() != null &&
                message.getPayload().getType() != null &&
                message.getPayload().getType().equals("b")) {
            // A payload of type "b" is cast to the bidding payload type before its collection id
            // is compared.
            if (((PushPayload.BiddingFlowPushPayload) message.getPayload()).getCollectionID().equals(collectionId)) {
                    loadData(true);
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * A successful checkout reloads and, for a buyer whose result reports the method checked here
     * with the pending flag set, shows a thank-you dialog. An instant checkout reloads even when
     * cancelled, because the screen has not loaded the new conversation yet. A successful rating
     * also reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == CheckoutActivity.REQUEST_CODE_INSTANT_CHECKOUT || requestCode == CheckoutActivity.REQUEST_CODE_CHECKOUT) && resultCode == RESULT_OK) {
            loadData();

            String paymentMethod = data != null ? data.getStringExtra("payment_method") : null;
            boolean paymentPending = data != null && data.getBooleanExtra("payment_pending", false);

            if (data != null && paymentMethod != null && paymentMethod.equals("molpay") && paymentPending && !isItemOwner()) {
                ConfirmationDialog dialog = new ConfirmationDialog();
                Bundle bundle = new Bundle();
                bundle.putString("key_title", getString(R.string.bidding_thank_you_title));
                bundle.putString("key_text", getString(R.string.bidding_flow_payment_waiting));
                bundle.putString("confirm_button_text", getString(R.string.feedback_dialog_button_confirm));
                // The dialog reads this exact key to hide its negative button, so only the confirm
                // button is shown.
                bundle.putBoolean("kwy_skip_negative_buton", true);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager().beginTransaction(), ConfirmationDialog.class.getSimpleName());
            }

        } else if (requestCode == CheckoutActivity.REQUEST_CODE_INSTANT_CHECKOUT) {
            loadData();
        } else if (requestCode == RatingActivity.REQUEST_RATE_USER && resultCode == RESULT_OK) {
            loadData();
        }
    }

    /**
     * Only rows inside the wrapped adapter's range count, so the footer row is ignored. For
     * example, with 5 messages the footer is at position 5, and 5 is not less than 5. A tapped
     * BalanceUpdated message opens the withdraw screen.
     */
    @Override
    public void onItemClick(AdapterView<?> view, View itemView, int pos, long id) {
        if (view != null && view.getAdapter() != null &&
                view.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter adapter = ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
            if (adapter != null && adapter.getCount() > pos) {
                Object msg = ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getItem(pos);
                if (msg instanceof Message.BalanceUpdated) {
                    startActivity(new Intent(this, WithdrawActivity.class));
                }
            }
        }
    }

    /**
     * Answers the mark-as-sold prompt by setting the item's sold state on the server. The result
     * and any error are ignored, and no reload is started here.
     */
    @Override
    public void onConfirm(int requestCode) {
        if (requestCode == REQUEST_SOLD_ITEM) {
            if (itemMeta != null) {
                getWebService().setItemSoldState(itemMeta.getItemID(), true, new DataRequestCallback<Void>() {
                    @Override
                    public void onWebServiceResult(Void result) {
                        // nothing to do here
                    }

                    @Override
                    public void onWebServiceException(Exception e) {
                    }
                });
            }
        }
    }

    @Override
    public void onCancel(int requestCode) {

    }

    /**
     * Link click handler that remembers one user id and opens that user's profile through
     * onUserProfileClick.
     */
    private class UserNameLinkListener implements Link.OnClickListener {
        private final String userId;

        public UserNameLinkListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(String clickedText) {
            onUserProfileClick(userId);
        }
    }
}
