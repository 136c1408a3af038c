/*
 * Shows the messages of one item's bidding conversation in a list, using three row layouts: system
 * events, text from the other party, and the viewer's own text. The constructor and setMessages
 * keep only supported message classes, drop the classes hidden for the viewer's role (seller or
 * buyer, from the summary), and sort the result. getView fills a recycled row through a cached
 * ViewHolder; system rows get an icon and per-type extras in applyViewFilters. Clicks on rows and
 * on links built by the messages go to a BiddingFlowMessageListener. The adapter also serves as
 * the messages' BiddingProvider, giving them the other party's name and id.
 */
package com.obvafen.client.adapter.v2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.model.v2.PayloadRating;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.LinksHelper;
import com.klinker.android.link_builder.Link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiddingFlowMessageAdapter extends ArrayAdapter<Message>
        implements View.OnClickListener, Message.BiddingProvider, View.OnLongClickListener {
    private static final int TYPE_SYSTEM = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_USER_OWN = 2;
    /**
     * Message classes shown as centred system rows; getItemViewType also tests membership here, so
     * a class listed here never renders as a chat bubble.
     */
    private static final List<Class<?>> SYSTEM_MESSAGE_TYPE_LIST = Arrays
            .asList((Class<?>) Message.Offer.class, Message.OfferUpdated.class, Message.OfferCancelled.class,
                    Message.OfferDeclined.class, Message.OfferAccepted.class, Message.Sold.class,
                    Message.MeetupConfirmed.class, Message.PaymentPaid.class, Message.Shipped.class,
                    Message.ShippingCostUpdated.class, Message.PaymentWaiting.class, Message.PaymentWaitingCash.class,
                    Message.BalanceUpdated.class, Message.Rating.class, Message.BuyerFeedbackReminder.class,
                    Message.SellerFeedbackReminder.class, Message.OrderCreated.class,
                    Message.OrderCancelled.class, Message.OfferNoLongerAvailable.class);
    /**
     * Only plain text messages render as chat bubbles; any class in neither list is dropped when
     * the list is built.
     */
    private static final List<Class<?>> USER_MESSAGE_TYPE_LIST = Arrays.asList((Class<?>) Message.Text.class);
    /**
     * Maps a payment gateway key to a logo drawable; a PaymentPaid row gets the logo only when its
     * gateway is a key here.
     */
    private static final Map<String, Integer> PAYMENT_GATEWAY_LOGO_MAP = new HashMap<>();
    /**
     * Role name to the message classes hidden for that role; a role with no entry or an empty list
     * hides nothing.
     */
    private static final Map<String, List<Class<?>>> ROLE_FILTER_MAP = new HashMap<>();
    /**
     * The adapter's own filtered and sorted copy; getCount and getItem are overridden to read
     * this, not the list handed to the superclass.
     */
    private List<Message> list;
    /**
     * Id of the viewing user; it decides the role and whether a text row is the viewer's own.
     */
    private String userId;
    private BiddingFlowMessageListener listener;
    private BiddingSummary summary;
    private Item item;

    public BiddingFlowMessageAdapter(Context context, int resource, String userId, BiddingSummary summary, Item item,
                                     List<Message> objects, BiddingFlowMessageListener listener) {
        // The superclass gets the unfiltered objects, but every read goes through the overridden
        // getCount and getItem.
        super(context, resource, objects);
        this.userId = userId;
        this.summary = summary;
        this.listener = listener;
        this.item = item;
        this.list = new ArrayList<>();
        // A message is kept only if its class is in one of the two type lists and is not hidden
        // for the viewer's role.
        for (Message message : objects) {
            if ((SYSTEM_MESSAGE_TYPE_LIST.contains(message.getClass())
                    || USER_MESSAGE_TYPE_LIST.contains(message.getClass())) && !checkFilter(message.getClass())) {
                this.list.add(message);
            }
        }
        // Display order is the messages' natural order; shouldShowOfferControls depends on later
        // positions meaning later events.
        Collections.sort(this.list);
    }

    /**
     * Returns true when the class is hidden for the current role; for example, a seller gets true
     * for PaymentWaiting, and a buyer gets false for it.
     */
    private boolean checkFilter(Class<?> msg) {
        String role = getRole();
        return ROLE_FILTER_MAP.containsKey(role) && ROLE_FILTER_MAP.get(role).size() != 0 ?
                ROLE_FILTER_MAP.get(role).contains(msg) : false;
    }

    /**
     * The viewer is the seller only when their id equals the seller id in the summary; every other
     * viewer counts as the buyer.
     */
    private String getRole() {
        return userId.equals(summary.getItemMeta().getSeller().getUserID()) ? Role.SELLER : Role.BUYER;
    }

    /**
     * Rebuilds the displayed list from a full message set with the same type and role checks as
     * the constructor. A null argument leaves the current rows as they are.
     */
    public void setMessages(List<Message> items) {
        if (items == null || list == null) {
            return;
        }

        boolean updated = false;
        this.list = new ArrayList<Message>();
        for (Message msg : items) {
            if (!checkFilter(msg.getClass()) && (SYSTEM_MESSAGE_TYPE_LIST.contains(msg.getClass())
                    || USER_MESSAGE_TYPE_LIST.contains(msg.getClass()))) {
                list.add(msg);
                updated = true;
            } else if (this.list.contains(msg)) {
                int oldIndex = this.list.indexOf(msg);
                Message oldMessage = this.list.get(oldIndex);
                if (!oldMessage.getPartnerReadState().equals(msg.getPartnerReadState())) {
                    this.list.set(oldIndex, msg);
                }
            }
        }

        // Sorting happens only when at least one message was kept. The list is new either way.
        if (updated) {
            Collections.sort(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the message as given, with no type or role check, then re-sorts so it lands in
     * natural order instead of at the end.
     */
    public void addMessage(Message message) {
        if (list == null) {
            return;
        }
        list.add(message);
        Collections.sort(list);
        notifyDataSetChanged();
    }

    public void setListener(BiddingFlowMessageListener listener) {
        this.listener = listener;
    }

    /**
     * System classes map to TYPE_SYSTEM; any other row is TYPE_USER_OWN when its author id equals
     * userId and TYPE_USER otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        Message item = getItem(position);
        return SYSTEM_MESSAGE_TYPE_LIST.contains(item.getClass()) ? TYPE_SYSTEM :
                (!item.getAuthor().getUserID().equals(userId) ? TYPE_USER : TYPE_USER_OWN);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants, so the list recycles a row only into a row of the
        // same layout.
        return 3;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Message getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a message is inserted ahead in sort order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Message item = getItem(position);
        int itemViewType = getItemViewType(position);
        // A new row gets the layout for its view type, and its holder is stored in the row's tag;
        // later calls find that tag and reuse it.
        if (convertView == null) {
            if (itemViewType == TYPE_SYSTEM) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_bidding_flow_system, viewGroup, false);
            } else if (itemViewType == TYPE_USER) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_bidding_flow_other, viewGroup, false);
            } else {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_bidding_flow_self, viewGroup, false);
            }
            convertView.setTag(R.id.view_metas, obtainViewHolder(convertView));
        }

        ViewHolder holder = obtainViewHolder(convertView);
        if (itemViewType == TYPE_SYSTEM) {
            setSystemMessage(holder.message, item);
            holder.time.setText(DateTimeUtils.calculateTimeDiff(getContext(), item.getUpdatedDate()));
            // Zero means no icon for this message; the icon view is then hidden, not cleared.
            int img = getSystemImage(item);
            if (img > 0) {
                holder.image.setImageDrawable(getContext().getResources().getDrawable(img));
            }
            holder.image.setVisibility(img > 0 ? View.VISIBLE : View.GONE);
            // Recycled rows may still show extras from an earlier message, so applyViewFilters
            // hides all of them before showing the ones this message needs.
            applyViewFilters(img > 0, position, item, holder);
        } else if (item instanceof Message.Text) {
            holder.message.setText(((Message.Text) item).getPayload());
            holder.time.setText(DateTimeUtils.calculateTimeDiff(getContext(), item.getUpdatedDate()));
            // The profile picture is tagged with the message so onClick can read the author's id
            // from it.
            showPicture(item.getAuthor().getProfilePicture(), holder.profileImage, true);
            holder.profileImage.setTag(R.id.view_metas, getItem(position));
            holder.profileImage.setOnClickListener(this);
            // Only the viewer's own bubbles show a delivery icon. A read state other than these
            // three strings leaves the icon the recycled row already had.
            if (itemViewType == TYPE_USER_OWN) {
                String partnerReadState = item.getPartnerReadState();
                switch (partnerReadState) {
                    case "sent":
                        holder.messageStatusImage.setImageResource(R.drawable.message_sent);
                        break;
                    case "unread":
                        holder.messageStatusImage.setImageResource(R.drawable.message_received);
                        break;
                    case "read":
                        holder.messageStatusImage.setImageResource(R.drawable.message_read);
                        break;
                }
            }
        }

        return convertView;
    }

    /**
     * Shows the extra parts of a system row for its message type. Each holder field can be null
     * when the row's layout lacks that view, hence the null checks in the reset step.
     */
    private void applyViewFilters(boolean hasImage, int position, Message item, ViewHolder holder) {
        if (holder.controlsContainer != null) {
            holder.controlsContainer.setVisibility(View.GONE);
        }
        if (holder.informationContainer != null) {
            holder.informationContainer.setVisibility(View.GONE);
        }
        if (holder.courierContainer != null) {
            holder.courierContainer.setVisibility(View.GONE);
        }
        if (holder.title != null) {
            holder.title.setVisibility(View.GONE);
            holder.title.setText("");
        }
        if (holder.ratingBar != null) {
            holder.ratingBar.setVisibility(View.GONE);
        }
        if (holder.message != null) {
            holder.message.setTag(R.id.view_metas, null);
            holder.message.setOnClickListener(null);
        }

        // Cancel and edit appear only on the viewer's own offer and only when no later
        // offer-related event follows it; both buttons carry the message as their tag for onClick.
        if ((item instanceof Message.Offer || item instanceof Message.OfferUpdated)
                && holder.controlsContainer != null) {
            if (shouldShowOfferControls(position) && item.getAuthor().getUserID().equals(userId)) {
                holder.controlsContainer.setVisibility(View.VISIBLE);
                holder.cancelButton.setTag(R.id.view_metas, item);
                holder.editButton.setTag(R.id.view_metas, item);
                holder.cancelButton.setOnClickListener(this);
                holder.editButton.setOnClickListener(this);
            }
        } else if (item instanceof Message.PaymentPaid) {
            Message.PaymentPaid.Payload payload = ((Message.PaymentPaid) item).getPayload();
            if (!TextUtils.isEmpty(payload.getTransactionID())) {
                holder.title.setVisibility(View.VISIBLE);
                // The gateway name goes into the title only when no logo is shown, so a gateway
                // with a logo in PAYMENT_GATEWAY_LOGO_MAP is not named twice.
                if (!hasImage && !TextUtils.isEmpty(payload.getPaymentGateway())) {
                    holder.title.setText(
                            String.format(
                                    getContext().getString(R.string
                                            .bidding_flow_system_transaction_id_payment_method),
                                    payload.getTransactionID(),
                                    payload.getPaymentGateway()
                            )
                    );
                } else {
                    holder.title.setText(
                            String.format(
                                    getContext().getString(R.string.bidding_flow_system_transaction_id),
                                    payload.getTransactionID()
                            )
                    );
                }
            }

            if (payload.getShippingAddress() != null) {
                // Address lines are joined with HTML line breaks, and the formatted string is
                // parsed as HTML so they render on separate lines.
                String address = String.format(
                                getContext().getString(R.string.bidding_flow_system_formatted_address),
                                payload.getShippingAddress().getFullName(),
                                payload.getShippingAddress().getSeparatedAddress("<br />")
                        );
                holder.information.setText(Html.fromHtml(address));
                holder.informationContainer.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof Message.Shipped) {
            Message.Shipped.Payload payload = ((Message.Shipped) item).getPayload();
            if (payload != null) {
                holder.courierName.setText(payload.getCourierName());
                holder.trackingNumber.setText(payload.getTrackingCode());
                holder.courierContainer.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof Message.Rating) {
            PayloadRating payload = ((Message.Rating) item).getPayload();
            if (payload != null && holder.ratingBar != null) {
                holder.ratingBar.setRating(payload.getRating());
                holder.ratingBar.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof Message.BalanceUpdated) {
            // Only BalanceUpdated rows make the message text clickable; the reset above removed
            // the tag and listener from every other row.
            holder.message.setTag(R.id.view_metas, item);
            holder.message.setOnClickListener(this);
        }
    }

    /**
     * Returns false if any later message is an offer, update, cancel, decline, accept or sale
     * event. For example, with [Offer, OfferUpdated, Text], position 0 gets false because of
     * position 1, while position 1 gets true since only text follows; the last position always
     * gets true.
     */
    private boolean shouldShowOfferControls(int pos) {
        if (pos < getCount() - 1) {
            for (int index = pos + 1; index < getCount(); index++) {
                Message item = getItem(index);
                if (item != null && (item instanceof Message.Offer
                        || item instanceof Message.OfferUpdated
                        || item instanceof Message.OfferCancelled
                        || item instanceof Message.OfferDeclined
                        || item instanceof Message.Sold
                        || item instanceof Message.OfferAccepted
                        || item instanceof Message.SoldOther)
                        ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null or empty url starts no load and leaves whatever image the view already shows. Loads
     * use the application context, so they are not tied to an activity's lifecycle.
     */
    private void showPicture(String url, ImageView holder, boolean round) {
        if (url != null && url.length() > 0) {
            if (round) {
                Glide.with(getContext().getApplicationContext())
                        .load(url)
                        .asBitmap()
                        .centerCrop()
                        .animate(R.anim.abc_fade_in)
                        .into(new BitmapImageViewTarget(holder) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                // A corner radius equal to the view's layout width is at least
                                // half its size, so the square crop is drawn as a circle.
                                circularBitmapDrawable.setCornerRadius(holder.getLayoutParams().width);
                                circularBitmapDrawable.setAntiAlias(true);
                                holder.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                Glide
                        .with(getContext().getApplicationContext())
                        .load(url)
                        .animate(R.anim.abc_fade_in)
                        .into(holder);
            }
        }
    }

    /**
     * Acts only on views whose tag holds a Message and picks the callback by view id; for a
     * profile picture, the user id comes from the tagged message's author.
     */
    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag(R.id.view_metas) instanceof Message) {
            switch (v.getId()) {
                case R.id.cancel_button:
                    listener.onOfferCancelClick(((Message) v.getTag(R.id.view_metas)));
                    break;
                case R.id.edit_button:
                    listener.onOfferEditClick(((Message) v.getTag(R.id.view_metas)));
                    break;
                case R.id.user_profile_pic:
                    listener.onUserProfileClick(((Message) v.getTag(R.id.view_metas)).getAuthor().getUserID());
                    break;
                case R.id.message:
                    // The message text is clickable only for balance updates; other message types
                    // carry no such tag after applyViewFilters.
                    if (v.getTag(R.id.view_metas) instanceof Message.BalanceUpdated) {
                        listener.onBalanceUpdatedClick();
                    }
                    break;
            }
        }
    }

    /**
     * Only message text views get this listener, in obtainViewHolder, so the cast to TextView
     * holds. Any item chosen in the popup copies the full text, and returning true stops a click
     * from following the long press.
     */
    @Override
    public boolean onLongClick(final View v) {
        PopupMenu popupMenu = new PopupMenu(
                new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog),
                v
        );
        popupMenu.inflate(R.menu.menu_copy_text);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ClipboardManager clipboard = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied text", ((TextView) v).getText().toString());
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });
        popupMenu.show();
        return true;
    }


    /**
     * Returns a drawable resource for the system row's icon, or 0 when the message type has none
     * or a payment gateway has no mapped logo.
     */
    private int getSystemImage(Message item) {
        int imageRes = 0;
        if (item instanceof Message.Sold || (item instanceof Message.OfferAccepted)) {
            imageRes = R.drawable.ic_accept;
        } else if (item instanceof Message.PaymentPaid) {
            Message.PaymentPaid.Payload payload = ((Message.PaymentPaid) item).getPayload();
            if (payload != null && !TextUtils.isEmpty(payload.getPaymentGateway())
                    && PAYMENT_GATEWAY_LOGO_MAP.containsKey(payload.getPaymentGateway())) {
                imageRes = PAYMENT_GATEWAY_LOGO_MAP.get(payload.getPaymentGateway());
            }
        } else if (item instanceof Message.Shipped) {
            imageRes = R.drawable.ic_courier;
        } else if (item instanceof Message.Received) {
            imageRes = R.drawable.ic_received;
        } else if (item instanceof Message.OrderCancelled || item instanceof Message.OfferNoLongerAvailable) {
            imageRes = R.drawable.ic_ordercancelled;
        }

        return imageRes;
    }

    /**
     * The message builds its own HTML text and link set, and gets this adapter as its provider, so
     * name and withdraw links come back to the listener. owner tells it whether the viewer wrote
     * the event.
     */
    public void setSystemMessage(TextView messageView, Message item) {
        boolean owner = userId.equals(item.getAuthor().getUserID());
        messageView.setText(Html.fromHtml(item.getBiddingFlowSystemMessage(getContext(), owner, this)));
        LinksHelper.applyLinks(getContext(), messageView, item.getBiddingFlowSystemLinks(getContext(), owner, this));
    }

    /**
     * Returns the holder cached in the row's tag, or builds one. findViewById gives null for ids
     * missing from the inflated layout, so which fields are set depends on the row type.
     */
    private ViewHolder obtainViewHolder(View v) {
        ViewHolder holder;
        if (v.getTag(R.id.view_metas) != null && (v.getTag(R.id.view_metas) instanceof ViewHolder)) {
            holder = (ViewHolder) v.getTag(R.id.view_metas);
        } else {
            holder = new ViewHolder();
            holder.message = (TextView) v.findViewById(R.id.message);
            holder.profileImage = (ImageView) v.findViewById(R.id.user_profile_pic);
            holder.messageStatusImage = (ImageView) v.findViewById(R.id.message_status_pic);
            holder.time = (TextView) v.findViewById(R.id.time);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.controlsContainer = v.findViewById(R.id.buttons_container);
            holder.editButton = (Button) v.findViewById(R.id.edit_button);
            holder.cancelButton = (Button) v.findViewById(R.id.cancel_button);
            holder.information = (TextView) v.findViewById(R.id.information);
            holder.informationContainer = v.findViewById(R.id.information_container);
            holder.courierContainer = v.findViewById(R.id.courier_details_container);
            holder.courierName = (TextView) v.findViewById(R.id.courier_name);
            holder.trackingNumber = (TextView) v.findViewById(R.id.tracking_number);
            holder.ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);

            // Set once, when the holder is built; reused rows keep the listener.
            holder.message.setOnLongClickListener(this);
        }
        return holder;
    }

    /**
     * Linear search by equals over the displayed list; returns -1 when the message is absent,
     * including when it was filtered out.
     */
    public int getItemPosition(Message item) {
        int index = 0;
        for (; index < getCount(); index++) {
            if (item.equals(getItem(index))) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public Link.OnClickListener retrieveUserLinkClickListener(String userId) {
        return new UserNameLinkListener(userId);
    }

    @Override
    public Link.OnClickListener retrieveEmailLinkClickListener() {
        return new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                if (listener != null) {
                    listener.onEmailClicked(clickedText);
                }
            }
        };
    }

    @Override
    public Link.OnClickListener retrieveWithdrawLinkClickListener() {
        return new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                if (listener != null) {
                    listener.onBalanceUpdatedClick();
                }
            }
        };
    }

    /**
     * Returns the other party: a buyer sees the seller's name, and a seller sees the buyer's name
     * from the summary.
     */
    @Override
    public String retrieveUserName() {
        return getRole().equals(Role.BUYER) ? summary.getItemMeta().getSeller().getName()
                : summary.getBuyer().getName();
    }

    /**
     * Same role rule as retrieveUserName, giving the other party's id.
     */
    @Override
    public String retrieveUserId() {
        return getRole().equals(Role.BUYER) ? summary.getItemMeta().getSeller().getUserID()
                : summary.getBuyer().getUserID();
    }

    @Override
    public boolean isOnlyMeetup() {
        // True only for an item offered by meetup without shipping; a null item gives false.
        return item != null && item.isMeetup() && !item.isWithShipping();
    }

    /**
     * Reads the adapter's listener at click time, so a listener set later through setListener
     * still gets the click.
     */
    private class UserNameLinkListener implements Link.OnClickListener {
        private final String userId;

        public UserNameLinkListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(String clickedText) {
            if (listener != null) {
                listener.onUserProfileClick(userId);
            }
        }
    }

    /**
     * Callbacks for row buttons, profile pictures, balance rows and links inside system messages;
     * any of them may be absent when the listener is null.
     */
    public interface BiddingFlowMessageListener {
        void onOfferCancelClick(Message message);

        void onOfferEditClick(Message message);

        void onUserProfileClick(String userId);

        void onBalanceUpdatedClick();

        void onEmailClicked(String email);
    }

    /**
     * View references for one row, found once per inflated row; fields for views missing from that
     * row's layout stay null.
     */
    private static class ViewHolder {
        TextView message;
        TextView information;
        TextView title;
        TextView time;
        TextView courierName;
        TextView trackingNumber;
        ImageView profileImage;
        ImageView image;
        ImageView messageStatusImage;
        View controlsContainer;
        View informationContainer;
        View courierContainer;
        Button editButton;
        Button cancelButton;
        RatingBar ratingBar;
    }

    /**
     * Keys of ROLE_FILTER_MAP and the values getRole returns.
     */
    private static final class Role {
        public static final String SELLER = "seller";
        public static final String BUYER = "buyer";
    }

    static {
        // Sellers never see payment-waiting rows, and buyers never see balance updates.
        ROLE_FILTER_MAP.put(Role.SELLER, Arrays.asList((Class<?>) Message.PaymentWaiting.class,
                (Class<?>) Message.PaymentWaitingCash.class));
        ROLE_FILTER_MAP.put(Role.BUYER, Arrays.asList((Class<?>) Message.BalanceUpdated.class));
        // Only this gateway key has a logo; PaymentPaid rows for any other gateway show no icon
        // and name the gateway in the title instead.
        PAYMENT_GATEWAY_LOGO_MAP.put("paypalMSDK", R.drawable.paypal);
    }
}
