/*
 * Feeds a card list of ItemMeta entries. Each card shows a sized thumbnail, a seller avatar with a
 * drawn border, and action buttons. getView reuses a DiscoverCardViewHolder stored in the row's
 * view_metas tag, and setItemData binds images, sizes and item data to it. Clicks on a card are
 * routed from the holder's overridden callbacks to a single DiscoverAdapterListener, which looks
 * up the ItemMeta by the position the holder recorded. With no listener set, clicks are ignored.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.adapter.holder.AbstractCardViewHolder;
import com.obvafen.client.model.ItemMeta;
import com.zenvavo.common.adapter.FilterableArrayAdapter;

public class DiscoverAdapter extends FilterableArrayAdapter<ItemMeta> implements AbstractCardViewHolder.CardContainerAdapter {

    /**
     * Appended to an item's main image URL to request its thumbnail; the same string is stored on
     * the image view's tag.
     */
    private static final String THUMBNAIL_POSTFIX = "_t";

    private LayoutInflater inflater;

    /**
     * Listener for the card actions
     */
    private DiscoverAdapterListener listener;

    public DiscoverAdapter(Context context) {

        super(context, 0);
        inflater = LayoutInflater.from(context);
        // Warms Glide's bitmap pool with square bitmaps of size 200 before the first cards are
        // decoded.
        Glide.get(context.getApplicationContext()).preFillBitmapPool(new PreFillType.Builder(200));

    }

    public void setListener(DiscoverAdapterListener listener) {
        this.listener = listener;
    }

    public DiscoverAdapterListener getListener() {
        return listener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Positions past the end produce no view at all, not an empty card.
        if (position >= getCount()) {
            return null;
        }

        // Create a View
        final View result;
        if (convertView == null) {
            result = inflater.inflate(R.layout.item_card_front, parent, false);
            // The holder is created and cached once, when the view is inflated. A recycled view
            // reuses the holder found in its tag.
            result.setTag(R.id.view_metas, initializeCardViewHolder(parent, result));
        }
        else {
            result = convertView;
        }

        // Bind the data from the passed position to the card's holder
        Object vh = result.getTag(R.id.view_metas);
        // If a recycled view carries no holder in its tag, a fresh one is built for this bind but
        // not stored back on the view.
        AbstractCardViewHolder holder = vh instanceof AbstractCardViewHolder ?
                (AbstractCardViewHolder) vh : initializeCardViewHolder(parent, result);
        setItemData(parent, holder, position);

        // This is true only for the last position; with 10 items, position 9 gives 10 - 9 = 1.
        // That card gets extra bottom padding from discovery_page_last_item_bottom_padding, run
        // through applyDimension as a dip value.
        if (getCount() - position == 1) {

            final Resources r = getContext().getResources();
            final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    r.getDimension(R.dimen.discovery_page_last_item_bottom_padding),
                    r.getDisplayMetrics());

            result.setPadding(result.getPaddingLeft(), result.getPaddingLeft(),
                    result.getPaddingRight(), (int) px);


        }

        return result;
    }

    @Override
    public DiscoverCardViewHolder initializeCardViewHolder(final ViewGroup parent, View view) {

        // With no view, the holder is built from the parent alone; otherwise it wraps the view
        // that was given.
        return view == null
                ? new DiscoverCardViewHolder(parent)
                : new DiscoverCardViewHolder(parent, view);
    }

    protected void setItemData(final ViewGroup parent, final AbstractCardViewHolder holder, int position) {

        final ItemMeta item = getItem(position);

        // The thumbnail is decoded at the item's discover size, and the same size is written into
        // the image view's layout params below, so the view and the bitmap match.
        Glide.with(getContext().getApplicationContext())
                .load(item.getMainImage() + THUMBNAIL_POSTFIX)
                .placeholder(DiscoverCardViewHolder.getNextLoadingMotif())
                .animate(R.anim.abc_fade_in_short)
                .override(item.getImageSizeInDiscover().x, item.getImageSizeInDiscover().y)
                .into(holder.image);

        // The avatar is loaded only when there is a seller with a non-null picture URL; in every
        // other case the holder's avatar view is not touched here.
        if (item.getSeller() != null && item.getSeller().getProfilePicture() != null) {
            Glide.with(getContext().getApplicationContext())
                    .load(item.getSeller().getProfilePicture())
                    .asBitmap()
                    .placeholder(R.drawable.profile_placeholder)
                    .centerCrop()
                    .animate(R.anim.abc_fade_in_short)
                    .into(new BitmapImageViewTarget(holder.userProfileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {

                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCornerRadius(holder.userProfileImage.getLayoutParams().width);
                            circularBitmapDrawable.setAntiAlias(true);

                            // The border is painted directly onto the rounded drawable's bitmap.
                            // For a 96 px wide view at density 2, this draws a circle centred at
                            // (48, 48) with radius 48 and a 2 px stroke.
                            final Canvas canvas = new Canvas(circularBitmapDrawable.getBitmap());

                            final Paint borderPaint = new Paint();
                            borderPaint.setStyle(Paint.Style.STROKE);
                            borderPaint.setAntiAlias(true);
                            borderPaint.setColor(Color.BLACK);
                            borderPaint.setStrokeWidth(1.0f * getContext().getResources().getDisplayMetrics().density);

                            canvas.drawCircle(holder.userProfileImage.getLayoutParams().width / 2,
                                    holder.userProfileImage.getLayoutParams().height / 2,
                                    holder.userProfileImage.getLayoutParams().width / 2, borderPaint);

                            holder.userProfileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        holder.image.getLayoutParams().width = item.getImageSizeInDiscover().x;
        holder.image.getLayoutParams().height = item.getImageSizeInDiscover().y;
        // The image view's tag holds the exact thumbnail URL requested for this item.
        holder.image.setTag(R.id.view_metas, item.getMainImage() + THUMBNAIL_POSTFIX);
        holder.prepareCard(item);
        // The holder keeps this position, and the click callbacks below pass it back to getItem.
        holder.setItemIndexInAdapter(position);
        holder.setExtraIcon(R.drawable.share_grey);

    }

    /**
     * An inner class, so each click override can read the adapter's current listener and resolve
     * the clicked position through getItem.
     */
    protected class DiscoverCardViewHolder extends AbstractCardViewHolder {

        public DiscoverCardViewHolder(ViewGroup parent, View view) {
            super(parent, view);
        }

        public DiscoverCardViewHolder(ViewGroup parent) {
            super(parent);
        }

        @Override
        protected void onClickBuyNow(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onQuickBuyClicked(getItem(itemPosition));
            }

        }

        @Override
        protected void onClickExtra(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onShareItem(getItem(itemPosition));
            }
        }

        @Override
        protected void onGoToProfile(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onUserProfileClicked(getItem(itemPosition));
            }
        }

        @Override
        protected void onClickLike(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onLikeClicked(view, getItem(itemPosition));
            }
        }

        @Override
        protected void onClickComments(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onCommentsClicked(getItem(itemPosition));
            }
        }

        @Override
        protected void onClickCard(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onItemClicked(getItem(itemPosition), itemPosition);
            }
        }

    }

    public interface DiscoverAdapterListener {

        void onCommentsClicked(ItemMeta meta);

        void onLikeClicked(View view, ItemMeta meta);

        void onItemClicked(ItemMeta meta, int position);

        void onShareItem(ItemMeta meta);

        void onQuickBuyClicked(ItemMeta meta);

        void onUserProfileClicked(ItemMeta meta);

    }

}
