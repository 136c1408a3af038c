/*
 * Fills a RecyclerView of item cards from a mutable ItemMeta list, loading each card image and the
 * seller's round profile picture with Glide, and passing card taps to a DiscoverAdapterListener.
 * The list is protected and shared with subclasses, and holder positions index straight into it.
 * Stable IDs come from parsing each item's ID string as a long. The update methods change items in
 * place and notify the changed position, while updateListWithNewData appends and notifies only the
 * inserted range.
 */
package com.obvafen.client.adapter.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.adapter.holder.AbstractCardViewHolder;
import com.obvafen.client.adapter.v2.DiscoverAdapter.DiscoverAdapterListener;
import com.obvafen.client.model.ItemMeta;

import java.util.ArrayList;
import java.util.List;

public class RecyclerDiscoverAdapter
        extends RecyclerView.Adapter<RecyclerDiscoverAdapter.RecyclerCardViewHolder>
        implements AbstractCardViewHolder.CardContainerAdapter {
    /**
     * Suffixes appended to image URLs to request the card thumbnail and the profile picture
     * variants.
     */
    public static final String THUMBNAIL_POSTFIX ="_t";
    public static final String PROFILE_THUMBNAIL_75_POSTFIX ="_75";

    private DiscoverAdapterListener listener;
    private Context context;

    /**
     * A null view lets the holder build its own card layout; a given view is wrapped as is.
     */
    @Override
    public RecyclerCardViewHolder initializeCardViewHolder(ViewGroup parent, View view) {
        return view == null ? new RecyclerCardViewHolder(parent) : new RecyclerCardViewHolder(parent, view);
    }

    protected class RecyclerCardViewHolder extends AbstractCardViewHolder {
        public RecyclerCardViewHolder(ViewGroup parent) {
            super(parent);
        }

        public RecyclerCardViewHolder(ViewGroup parent, View view) {
            super(parent, view);
        }

        /**
         * Every callback does nothing while no listener is set, and uses itemPosition directly as
         * an index into itemList.
         */
        @Override
        protected void onClickBuyNow(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onQuickBuyClicked(itemList.get(itemPosition));
            }
        }

        @Override
        public void onClickExtra(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                ItemMeta item = itemList.get(itemPosition);
                listener.onShareItem(item);
            }
        }

        @Override
        public void onGoToProfile(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                listener.onUserProfileClicked(itemList.get(itemPosition));
            }
        }

        @Override
        public void onClickLike(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                ItemMeta item = itemList.get(itemPosition);
                listener.onLikeClicked(view, item);
            }
        }

        @Override
        public void onClickComments(AbstractCardViewHolder holder, int itemPosition, View view) {
            if (listener != null) {
                ItemMeta item = itemList.get(itemPosition);
                listener.onCommentsClicked(item);
            }
        }

        @Override
        public void onClickCard(AbstractCardViewHolder holder, int itemPosition, final View view) {
            if (listener != null) {
                listener.onItemClicked(itemList.get(itemPosition), itemPosition);
                // The press is shown and cleared after 500 ms, giving visible feedback for the
                // tap.
                view.setPressed(true);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setPressed(false);
                    }
                }, 500);

            }
        }
    }

    protected List<ItemMeta> itemList;

    public RecyclerDiscoverAdapter(Context context, List<ItemMeta> itemList) {
        // A null list becomes an empty ArrayList so later add and clear calls work; a non-null
        // list is stored by reference.
        if (itemList == null) {
            itemList = new ArrayList<>();
        }
        this.itemList = itemList;
        this.context = context;

        Glide.get(context.getApplicationContext()).preFillBitmapPool(new PreFillType.Builder(200));
        // Stable IDs rely on getItemId giving each item a distinct value.
        setHasStableIds(true);
    }

    public void clearAdapter() {
        itemList.clear();
        notifyDataSetChanged();
    }

    public void updateListWithNewData(List<ItemMeta> itemList) {
        if (itemList != null && !itemList.isEmpty()) {
            this.itemList.addAll(itemList);
            // The start index is the old size, e.g. 10 items plus 5 new gives size 15 and the
            // range starts at 15 - 5 = 10 with count 5; null or empty input changes nothing.
            notifyItemRangeInserted(this.itemList.size() - itemList.size(), itemList.size());
        }
    }

    public void updateUsersLikedState(String itemId, boolean isLiked) {
        for (ItemMeta item : itemList) {
            // Only items whose state actually differs are changed, so repeating a call does not
            // count a like twice.
            if (item.getItemID().equals(itemId) && item.isLiked() != isLiked) {
                item.setLiked(isLiked);
                int likeCount = item.getLikeCount();
                // Liking adds one, e.g. 3 becomes 4; unliking subtracts one, e.g. 3 becomes 2, but
                // a count of 0 stays 0.
                item.setLikeCount(likeCount += (isLiked ? 1 : item.getLikeCount() == 0 ? 0 : -1));
                // indexOf gives the position of the first equal item, which is the position that
                // gets redrawn.
                notifyItemChanged(itemList.indexOf(item));
            }
        }
    }

    public void updateUsersOfferMadedState(String itemId, boolean isOfferMaded) {
        for (ItemMeta item : itemList) {
            if (item.getItemID().equals(itemId) && item.isOfferMade() != isOfferMaded) {
                item.setIsOfferMade(isOfferMaded);
                notifyItemChanged(itemList.indexOf(item));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf parses the ID string, so a non-numeric ID throws NumberFormatException; the
        // header placeholder's "0" gives 0.
        return Long.valueOf(itemList.get(position).getItemID());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public RecyclerCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the default card layout here.
        return initializeCardViewHolder(parent, null);
    }

    @Override
    public void onBindViewHolder(final RecyclerCardViewHolder holder, int position) {
        // - get element from list
        // - replace the contents of the view with that element
        // - refresh view meta-data
        if (holder != null && holder.title != null) {
            // Holders whose title view is null are left untouched.
            ItemMeta item = itemList.get(position);
            // override decodes the thumbnail at the item's discover size, so the bitmap matches
            // the cell it fills.
            Glide.with(context.getApplicationContext()).load(item.getMainImage() + THUMBNAIL_POSTFIX)
                    .placeholder(RecyclerCardViewHolder.getNextLoadingMotif())
                    .animate(R.anim.abc_fade_in_short)
                    .override(item.getImageSizeInDiscover().x, item.getImageSizeInDiscover().y)
                    .into(holder.image);

            // The profile picture is requested only when both the seller and its picture URL are
            // present.
            if (item.getSeller() != null && item.getSeller().getProfilePicture() != null) {
                Glide.with(context.getApplicationContext()).load(item.getSeller().getProfilePicture() + PROFILE_THUMBNAIL_75_POSTFIX)
                        .asBitmap()
                        .placeholder(R.drawable.profile_placeholder)
                        .centerCrop()
                        .animate(R.anim.abc_fade_in_short)
                        .into(new BitmapImageViewTarget(holder.userProfileImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // The corner radius equals the view's layout width, e.g. 75 for a
                                // width of 75, which is large enough to round the bitmap into a
                                // circle.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(RecyclerDiscoverAdapter.this.context.getResources(), resource);
                                circularBitmapDrawable.setCornerRadius(holder.userProfileImage.getLayoutParams().width);
                                circularBitmapDrawable.setAntiAlias(true);
                                //border/padding style
                                Canvas canvas = new Canvas(circularBitmapDrawable.getBitmap());
                                // Draws a black ring onto the drawable's bitmap. The stroke is 1
                                // dp, so it equals density in pixels, e.g. 3 px at density 3.0.
                                // Center and radius use integer halves of the layout size, e.g.
                                // width 75 gives 37.
                                Paint paint = new Paint();
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setAntiAlias(true);
                                paint.setColor(Color.BLACK);
                                paint.setStrokeWidth(1 * context.getResources().getDisplayMetrics().density);
                                canvas.drawCircle(holder.userProfileImage.getLayoutParams().width / 2,
                                        holder.userProfileImage.getLayoutParams().height / 2,
                                        holder.userProfileImage.getLayoutParams().width / 2, paint);
                                // add it to RecyclerView's ImageView
                                holder.userProfileImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }

            // Sizing the image view from the item gives the cell its final size before the image
            // arrives.
            holder.image.getLayoutParams().width = item.getImageSizeInDiscover().x;
            holder.image.getLayoutParams().height = item.getImageSizeInDiscover().y;

            // Stores the thumbnail URL on the image view under the view_metas key.
            holder.image.setTag(R.id.view_metas, item.getMainImage() + THUMBNAIL_POSTFIX);

            holder.prepareCard(item);
            // The share icon matches onClickExtra, which calls onShareItem.
            holder.setExtraIcon(R.drawable.share_grey);
        }
    }

    /**
     * A null listener is allowed and turns every card callback into a no-op.
     */
    public void setListener(DiscoverAdapterListener listener) {
        this.listener = listener;
    }

    public DiscoverAdapterListener getListener() {
        return this.listener;
    }
}
