/*
 * Binds each BiddingSummary to an order row showing the price with delivery method, the time since
 * the last update, the other party's name, a status label and colour, and the item image. getView
 * reuses a ViewHolder stored on the row under the R.id.view_metas tag. The same tag key on the
 * image and name views carries the item id or user id that onClick hands to the listener.
 * getItemStatusResource runs twice per row, once for the string and once for the colour, using the
 * same order and bidding-flow checks. A row whose buyer and seller cannot be resolved stops early
 * with an unknown name and a blank state and image.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.UserInfoManager;
import com.zenvavo.common.adapter.FilterableArrayAdapter;

import java.util.List;

/**
 * Filterable list adapter that also acts as the click listener for the row image and name views it
 * binds.
 */
public class OrdersAdapter extends FilterableArrayAdapter<BiddingSummary> implements View.OnClickListener {

    /**
     * Receives image and name taps; while it is null, onClick does nothing.
     */
    private OrdersAdapterListener listener;

    public interface OrdersAdapterListener {
        void onItemImageClicked(String itemId);

        void onUserNameClicked(String userId);
    }

    /**
     * Cached child views of one row, so findViewById runs only when the holder is first built for
     * a row.
     */
    private static class ViewHolder {
        View divider;
        TextView total, state,
                shippingMethod, date, target;

        ImageView image;
    }

    public void setListener(OrdersAdapterListener listener) {
        this.listener = listener;
    }

    public OrdersAdapter(Context context, List<BiddingSummary> initList) {
        super(context, R.layout.item_order, initList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BiddingSummary item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_order, parent, false);
            // A freshly inflated row has no tag yet, so obtainViewHolder builds the holder here
            // and this call stores it; the next call then reads it back from the tag.
            convertView.setTag(R.id.view_metas, obtainViewHolder(convertView));
        }

        ViewHolder holder = obtainViewHolder(convertView);
        // The price text is reset on every bind, so the delivery suffix below is appended once and
        // does not pile up on a recycled row.
        holder.total.setText(item.getOffer().getReadablePrice());

        // Only the exact value "shipping" gets the delivery label; any other delivery method gets
        // the meet-up label, appended after a space.
        if (item.hasOrder() && item.getOrder().hasDeliveryMethod())
            holder.total.setText(holder.total.getText().toString() + " " +
                    ((item.getOrder().getDeliveryMethod().equals("shipping")) ?
                            getContext().getString(R.string.shipping_method_delivery) :
                            getContext().getString(R.string.shipping_method_meet_up)));

        // When there is no update date the view is hidden, so a recycled row's old text is never
        // shown.
        if (item.getUpdatedDate() != null)
            holder.date.setText(DateTimeUtils.calculateTimeDiff(getContext(), item.getUpdatedDate()));

        holder.date.setVisibility(item.getUpdatedDate() != null ? View.VISIBLE : View.GONE);

        VizaarApplication app = (VizaarApplication) getContext().getApplicationContext();
        // The counterpart can be chosen only when the signed-in user's info exists and both buyer
        // and seller have non-empty ids; otherwise the early-return branch below applies.
        if (app != null && item.getBuyer() != null && UserInfoManager.getInstance(getContext()).hasUserInfo() && !TextUtils.isEmpty(item.getBuyer().getUserID()) &&
                item.getItemMeta().getSeller() != null && !TextUtils.isEmpty(item.getItemMeta().getSeller().getUserID())) {
            // The signed-in user is the buyer when the ids match, and the row then names the
            // seller; otherwise it names the buyer. The tag holds the shown party's id for
            // onUserNameClicked.
            Boolean buying = item.getBuyer().getUserID().equals(UserInfoManager.getInstance(getContext()).getUserProfile().getUser().getUserID());

            if (buying) {
                holder.target.setText("@" + item.getItemMeta().getSeller().getName());
                holder.target.setTag(R.id.view_metas, item.getItemMeta().getSeller().getUserID());
            } else {
                holder.target.setText("@" + item.getBuyer().getName());
                holder.target.setTag(R.id.view_metas, item.getBuyer().getUserID());
            }
        } else {
            holder.target.setText("@Unknown");
            // A null tag makes onClick skip the name tap. Returning here clears the state label,
            // the image and its click id first.
            holder.target.setTag(R.id.view_metas, null);
            holder.state.setText("");
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
            holder.image.setTag(R.id.view_metas, null);


            return convertView;
        }


        // A zero from either call means no state matched; the label is then empty and the colour
        // falls back to the complete colour.
        int status = getItemStatusResource(item, false);
        int color = getItemStatusResource(item, true);
        holder.state.setTextColor(getContext().getResources().getColor(color != 0 ? color : R.color.order_state_complete));
        holder.state.setText(status != 0 ? getContext().getString(status) : "");


        if (item.getItemMeta().hasImage())
            Glide.with(getContext().getApplicationContext()).load(item.getItemMeta().getMainImage()).animate(R.anim.abc_fade_in).into(holder.image);
        else {
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
        }
        // Item id read by onClick for onItemImageClicked.
        holder.image.setTag(R.id.view_metas, item.getItemMeta().getItemID());


        holder.image.setOnClickListener(this);
        holder.target.setOnClickListener(this);

        return convertView;
    }

    /**
     * Returns a string resource, or a colour resource when getColor is true, from the order state
     * and bidding-flow state, and returns 0 when no case matches.
     */
    private int getItemStatusResource(BiddingSummary item, boolean getColor) {
        int result = 0;
        // The test reduces to: an order exists and its state is not "new", or the bidding flow is
        // not "open". Otherwise, for example no order with flow "open", the row counts as an
        // offer. Inside, the first matching check wins: order "new" with flow "accepted" gives
        // accepted, no order with flow "closed" gives cancelled, and no order with flow "accepted"
        // matches nothing and returns 0. Canceled, refunded and closed share the declined colour.
        if (item.hasOrder() && (!item.hasOrder() || !item.getOrder().getState().equals("new")) || !item.getBiddingFlowState().equals("open")) {
            // order state
            if (!item.hasOrder() && item.getBiddingFlowState().equals("declined")) {
                //declined
                if (getColor)
                    result = R.color.bidding_activity_decline;
                else result = R.string.order_state_declined_bidding_flow;
            } else if (item.hasOrder() && item.getOrder().getState().equals("declined")) {
                //declined
                if (getColor)
                    result = R.color.order_state_declined;
                else result = R.string.order_state_declined;
            } else if (item.hasOrder() && item.getOrder().getState().equals("new") && item.getBiddingFlowState().equals("accepted")) {
                //accepted
                if (getColor)
                    result = R.color.order_state_accepted;
                else result = R.string.order_state_accepted;
            } else if (item.hasOrder() && item.getOrder().getState().equals("shipped")) {
                //shipped
                if (getColor)
                    result = R.color.order_state_shipped;
                else result = R.string.order_state_shipped;
            } else if (item.hasOrder() && item.getOrder().getState().equals("paid")) {
                //paid
                if (getColor)
                    result = R.color.order_state_paid;
                else result = R.string.order_state_paid;
            } else if (item.hasOrder() && item.getOrder().getState().equals("canceled")) {
                //canceled
                if (getColor)
                    result = R.color.order_state_declined;
                else result = R.string.order_state_cancelled;
            } else if (item.hasOrder() && item.getOrder().getState().equals("completed")) {
                //completed
                if (getColor)
                    result = R.color.order_state_complete;
                else result = R.string.order_state_complete;
            } else if (item.hasOrder() && item.getOrder().getState().equals("meetup_confirmed")) {
                //meetup confirmed
                if (getColor)
                    result = R.color.order_state_shipped;
                else result = R.string.order_state_meet_up_confirmed;
            } else if (item.hasOrder() && item.getOrder().getState().equals("refunded")) {
                //refunded
                if (getColor)
                    result = R.color.order_state_declined;
                else result = R.string.order_state_refunded;
            } else if (item.hasOrder() && item.getOrder().getState().equals("received")) {
                //received
                if (getColor)
                    result = R.color.order_state_paid;
                else result = R.string.order_state_received;
            } else if (item.getBiddingFlowState().equals("closed")) {
                //closed bidding flow is shown as canceled
                if (getColor)
                    result = R.color.order_state_declined;
                else result = R.string.order_state_cancelled;
            }
        } else {
            //offer
            if (getColor)
                result = R.color.order_state_offer;
            else result = R.string.order_state_offer;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, passing the string tag set in getView; a null tag,
        // as left by the unknown-user path, suppresses the callback.
        switch (v.getId()) {
            case R.id.image:
                if (listener != null && v.getTag(R.id.view_metas) != null) {
                    listener.onItemImageClicked((String) v.getTag(R.id.view_metas));
                }
                break;
            case R.id.target:
                if (listener != null && v.getTag(R.id.view_metas) != null)
                    listener.onUserNameClicked((String) v.getTag(R.id.view_metas));
                break;
        }
    }

    /**
     * Returns the holder already cached on the row, or else looks up each child view. A new holder
     * is not stored here, so the caller must set the tag itself, as getView does for a newly
     * inflated row.
     */
    private ViewHolder obtainViewHolder(View v) {
        ViewHolder result;
        if (v.getTag(R.id.view_metas) instanceof ViewHolder)
            result = (ViewHolder) v.getTag(R.id.view_metas);
        else {
            result = new ViewHolder();
            result.image = (ImageView) v.findViewById(R.id.image);
            result.date = (TextView) v.findViewById(R.id.date);
            result.total = (TextView) v.findViewById(R.id.total);
            result.target = (TextView) v.findViewById(R.id.target);
            result.state = (TextView) v.findViewById(R.id.state);
            result.shippingMethod = (TextView) v.findViewById(R.id.shipping_method);
            result.divider = v.findViewById(R.id.divider);
        }


        return result;
    }
}
