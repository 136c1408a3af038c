/*
 * Base RecyclerView holder for an item card: it finds the card-front views once, fills them from
 * an ItemMeta in prepareCard, and sends each registered click to one of six abstract callbacks
 * that subclasses implement. The constructors call initCardFront, which registers this holder as
 * the click listener, so prepareCard relies on those views having been found first. Some state
 * lives on the views themselves: the like icon's content description records liked or unliked and
 * is flipped on click. Tags under R.id.view_metas carry the bound item on the quick-buy view and a
 * fallback position on the main container. A static counter shared by all instances cycles through
 * the loading drawables.
 */
package com.obvafen.client.adapter.holder;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Location;
import com.obvafen.client.tool.DiscountHelper;
import com.obvafen.client.tool.RibbonUtils;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;

public abstract class AbstractCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * Index of the last loading drawable handed out; every holder shares it and it changes only
	 * inside the synchronized getNextLoadingMotif.
	 */
	private static int motifIndex;

	// front
	public ImageView image;
	public TextView price;
	public TextView retailPrice;
	public TextView title;
	public ImageView likeImage;
	public TextView likeCount;
	public TextView commentCount;
	public TextView discount;
	public TextView distance;
	public TextView creationTime;
	public ImageView commentIcon;
	public TextView userName;
	public ImageView userProfileImage;
	public View mainContentContainer;
	public View likeContainer;
	public View commentContainer;
	public View quickBuyLayout;
	public View discountContainer;
	public View distanceContainer;
	public ImageView extraIcon;
	public View extraMenuContainer;
	public TextView conditionText;
	// end front
	public View parent;

	/**
	 * Found in initCardFront like the public views, but only prepareCard uses these three.
	 */
	private TextView quickActionLabel;

	private View quickBuyIcon;
	private View deliveryContainer;

	private static int[] loadingMotifs = { R.drawable.loading_icon_1, R.drawable.loading_icon_2, R.drawable.loading_icon_3,
			R.drawable.loading_icon_4, R.drawable.loading_icon_5, R.drawable.loading_icon_6, R.drawable.loading_icon_7,
			R.drawable.loading_icon_8, R.drawable.loading_icon_9, R.drawable.loading_icon_10, R.drawable.loading_icon_11,
			R.drawable.loading_icon_12 };

	private Context context;

	private int cardType;

	/**
	 * Use this when the card layout is already inflated; views are found only if v contains a view
	 * with id card_front.
	 */
	public AbstractCardViewHolder(ViewGroup parent, View v) {
		super(v);
		this.parent = parent;
		// Only the application context is kept; it serves the string, color and UserInfoManager
		// lookups.
		this.context = parent.getContext().getApplicationContext();
		initCardFront();
	}

	public AbstractCardViewHolder(ViewGroup parent) {
		// Inflates the default card-front layout with a null root, so it is not attached to parent
		// here.
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_front, null));
		this.parent = parent;
		this.context = parent.getContext().getApplicationContext();
		initCardFront();
	}

	public interface CardContainerAdapter {
		public AbstractCardViewHolder initializeCardViewHolder(ViewGroup parent, View v);
	}

	public void initCardFront() {
		// The null check makes repeated calls do nothing once the views are found.
		if (mainContentContainer == null) {
			this.mainContentContainer = itemView.findViewById(R.id.card_front);
			if (mainContentContainer == null) {
				// When the layout has no card_front, every view field stays null and no listeners
				// are set.
				return;
			}
			image = (ImageView) mainContentContainer.findViewById(R.id.image);
			title = (TextView) mainContentContainer.findViewById(R.id.item_title);
			price = (TextView) mainContentContainer.findViewById(R.id.price);
			retailPrice = (TextView) mainContentContainer.findViewById(R.id.retail_price);
			conditionText = (TextView) mainContentContainer.findViewById(R.id.condition_text);
			likeImage = (ImageView) mainContentContainer.findViewById(R.id.like_icon);
			likeCount = (TextView) mainContentContainer.findViewById(R.id.like_count);
			commentCount = (TextView) mainContentContainer.findViewById(R.id.comments_count);
			commentIcon = (ImageView) mainContentContainer.findViewById(R.id.comments_icon);
			creationTime = (TextView) mainContentContainer.findViewById(R.id.post_time);
			userName = (TextView) mainContentContainer.findViewById(R.id.title);
			userProfileImage = (ImageView) mainContentContainer.findViewById(R.id.user_profile_pic);
			discount = (TextView) mainContentContainer.findViewById(R.id.discount);

			extraIcon = (ImageView) mainContentContainer.findViewById(R.id.extra_icon);
			distance = (TextView) mainContentContainer.findViewById(R.id.item_distance_label);
			likeContainer = mainContentContainer.findViewById(R.id.like_container);
			commentContainer = mainContentContainer.findViewById(R.id.comments_container);
			quickBuyLayout = mainContentContainer.findViewById(R.id.quick_buy_layout);
			discountContainer = mainContentContainer.findViewById(R.id.discount_container);
			extraMenuContainer = mainContentContainer.findViewById(R.id.extra_menu);
			distanceContainer = mainContentContainer.findViewById(R.id.distance_container);
			deliveryContainer = mainContentContainer.findViewById(R.id.delivery_container);
			quickBuyIcon = mainContentContainer.findViewById(R.id.qucik_buy_icon);

			quickActionLabel = (TextView) mainContentContainer.findViewById(R.id.quick_action_text);

			// All these views report to this holder's onClick, which tells them apart by view id.
			mainContentContainer.setOnClickListener(this);
			userProfileImage.setOnClickListener(this);
			userName.setOnClickListener(this);
			creationTime.setOnClickListener(this);
			quickBuyLayout.setOnClickListener(this);
			likeContainer.setOnClickListener(this);
			commentContainer.setOnClickListener(this);
			extraMenuContainer.setOnClickListener(this);
		}
	}

	public static synchronized int getNextLoadingMotif() {
		// The index advances before it is read, so the first call returns the second drawable;
		// with 12 entries, index 11 wraps to 0.
		motifIndex = (motifIndex + 1) % loadingMotifs.length;
		return loadingMotifs[motifIndex];
	}

	public void prepareCard(ItemMeta item) {
		// The selected and unselected strings set here are read back in onClick to flip the like
		// description.
		likeImage.setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
		likeImage.setContentDescription(item.isLiked() ? context.getString(R.string.item_selected) : context
				.getString(R.string.item_unselected));
		commentIcon.setImageResource(item.isCommented() ? R.drawable.comment_selected : R.drawable.comment_normal);
		commentIcon.setContentDescription(item.isCommented() ? context.getString(R.string.item_selected) : context
				.getString(R.string.item_unselected));

		title.setText(item.getName());
		price.setText(item.getPrice().getReadablePrice());
		likeCount.setText(String.valueOf(item.getLikeCount()));
		commentCount.setText(String.valueOf(item.getCommentCount()));
		creationTime.setText(item.getTimeAgoListed());
		userName.setText(item.getSeller() == null ? "" : item.getSeller().getName());

		// Example: if getDiscountPercent returns 20, the badge reads "20%"; when the banner is not
		// shown, the container is hidden and its text is left unchanged.
		boolean showDiscount = DiscountHelper.showDiscountBanner(item.getPrice(), item.getRetailPrice());
		discountContainer.setVisibility(showDiscount ? View.VISIBLE : View.GONE);
		if (showDiscount) {
			discount.setText(String.valueOf(DiscountHelper.getDiscountPercent(item.getPrice(), item.getRetailPrice())) + "%");
		}

		// Quick buy shows only when the viewer is not the seller, insta-buy is on, the user
		// country is "MY" and the state is not 1; otherwise the tag and listener are cleared so a
		// recycled card keeps no item from an earlier bind.
		if (!UserInfoManager.getInstance(context).isSameUser(item.getSeller().getUserID()) && item.isInstaBuyEnabled()
				&& Utils.getUserCountry(context).equals("MY") && item.getState() != 1) {
			quickBuyLayout.setVisibility(View.VISIBLE);
			// The bound item is stored on the view, so the handler can read it from the view
			// passed to onClickBuyNow.
			quickBuyLayout.setTag(R.id.view_metas, item);
			quickBuyLayout.setOnClickListener(this);
			quickActionLabel.setText(context.getString(item.isOfferMade() ? R.string.discover_quick_offer_made
					: R.string.discover_quick_buy));
			quickBuyIcon.setVisibility(item.isOfferMade() ? View.GONE : View.VISIBLE);
		} else {
			quickBuyLayout.setVisibility(View.GONE);
			quickBuyLayout.setTag(R.id.view_metas, null);
			quickBuyLayout.setOnClickListener(null);
		}

		// check to see if we have a retail price to show
		boolean displayRetail = (item.getRetailPrice() != null && item.getPrice().getAmount()
				.compareTo(item.getRetailPrice().getAmount()) < 0);

		// displayRetail is true only when a retail price exists and the current amount is strictly
		// lower; the price text then turns grey.
		price.setTextColor(context.getResources()
				.getColor(displayRetail ? R.color.grey_item_card_color : R.color.app_main_color));
		retailPrice.setVisibility(displayRetail ? View.VISIBLE : View.GONE);

		if (displayRetail) {
			// Here the two views swap roles: retailPrice shows the current price and price shows
			// the retail price, with strikethrough added to its existing flags.
			retailPrice.setText(item.getPrice().getReadablePrice());
			price.setText(item.getRetailPrice().getReadablePrice());
			// draw a strikethrough on the price being replaced
			price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			price.setPaintFlags(retailPrice.getPaintFlags());
		}

		int ribbonColor = RibbonUtils.getRibbonColor(item);
		// RibbonUtils returns a color resource id; any value above zero shows the condition
		// ribbon, and zero or less hides it.
		conditionText.setVisibility(ribbonColor > 0 ? View.VISIBLE : View.GONE);
		if (ribbonColor > 0) {
			conditionText.setBackgroundColor(context.getResources().getColor(ribbonColor));
			conditionText.setText(RibbonUtils.getRibbonString(item, context));
		}

		// set the distance
		if (UserInfoManager.getInstance(context).isSameUser(item.getSeller().getUserID())) {
			// The seller's own listings show no distance.
			distanceContainer.setVisibility(View.GONE);
		} else {
			Location userLocation = UserInfoManager.getInstance(context).getUserLocation();
			// Both locations are needed; if either is missing, the distance row is hidden.
			if (userLocation != null && item.getLocation() != null) {
				distanceContainer.setVisibility(View.VISIBLE);
				// show distance from user
				android.location.Location uLocation = new android.location.Location("UserLocation");
				uLocation.setLatitude(userLocation.getLat());
				uLocation.setLongitude(userLocation.getLng());
				android.location.Location iLocation = new android.location.Location("ItemLocation");
				iLocation.setLatitude(item.getLocation().getLat());
				iLocation.setLongitude(item.getLocation().getLng());
				// distanceTo returns meters, so dividing by 1000 gives kilometers: 2340 m becomes
				// 2.34 and shows as "2.3" followed by the km suffix.
				double distance = uLocation.distanceTo(iLocation) / 1000f;

				this.distance.setText(String.format("%.1f", distance) + context.getString(R.string.discover_distance_km));
			} else {
				distanceContainer.setVisibility(View.GONE);
			}

		}

		// Set on every bind, so a recycled card never keeps the previous item's delivery badge.
		if (item.isWithShipping()) {
			deliveryContainer.setVisibility(View.VISIBLE);
		} else {
			deliveryContainer.setVisibility(View.GONE);
		}
	}

	public void setItemIndexInAdapter(int position) {
		// Used by onClick as a fallback position when getAdapterPosition reports none.
		this.mainContentContainer.setTag(R.id.view_metas, new Integer(position));
	}

	public void setExtraIcon(int icon) {
		extraIcon.setImageResource(icon);
	}

	@Override
	public void onClick(View v) {
		// getAdapterPosition is negative when the holder has no current adapter position; the
		// Integer tag from setItemIndexInAdapter is then used if present, otherwise the negative
		// value is passed on.
		int position = getAdapterPosition();
		if (position < 0 && mainContentContainer.getTag(R.id.view_metas) instanceof Integer) {
			position = ((Integer) mainContentContainer.getTag(R.id.view_metas)).intValue();
		}
		switch (v.getId()) {
		// R.id.title is the user-name view (see initCardFront), so the name, the avatar and the
		// post time all open the profile.
		case R.id.title:
		case R.id.user_profile_pic:
		case R.id.post_time:
			onGoToProfile(this, position, v);
			break;
		case R.id.like_container:
			onClickLike(this, position, v);
			// After the callback, the description flips from its current value, so the
			// accessibility text follows the new state without a rebind.
			boolean isLikedBefore =
					likeImage.getContentDescription().equals(context.getString(R.string.item_selected));
			likeImage.setContentDescription(isLikedBefore ?
					context.getString(R.string.item_unselected) :
					context.getString(R.string.item_selected));
			break;
		case R.id.comments_container:
			onClickComments(this, position, v);
			break;
		case R.id.extra_menu:
			onClickExtra(this, position, v);
			break;
		case R.id.quick_buy_layout:
			onClickBuyNow(this, position, v);
			break;
		// Clicks on the main card container, and any other registered view not matched above, end
		// up here.
		default:
			onClickCard(this, position, v);
			break;

		}
	}

	/**
	 * Each callback receives this holder, the position resolved in onClick and the clicked view.
	 */
	protected abstract void onGoToProfile(AbstractCardViewHolder holder, int position, View view);

	protected abstract void onClickLike(AbstractCardViewHolder holder, int position, View view);

	protected abstract void onClickComments(AbstractCardViewHolder holder, int position, View view);

	protected abstract void onClickExtra(AbstractCardViewHolder holder, int position, View view);

	protected abstract void onClickBuyNow(AbstractCardViewHolder holder, int position, View view);

	protected abstract void onClickCard(AbstractCardViewHolder holder, int position, View view);

}
