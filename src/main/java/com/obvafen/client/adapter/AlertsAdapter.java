/*
 * Binds Alert objects to rows of the item_alert layout and routes taps on those rows to an
 * AlertsAdapterListener. getView reuses a ViewHolder stored in the row's view_metas tag, tags each
 * clickable child with the Alert, and shows a follow button, an item image or a strip of
 * 'followingsales' images depending on the alert type. onClick and the strip's TouchListener read
 * the Alert or author back and call the listener, which must be set for those callbacks to fire.
 * Unread rows are marked read one second after binding, with a background fade when the row is
 * still on screen.
 */
package com.obvafen.client.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.Alert;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.v2.PayloadAlert;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.LinksHelper;
import com.obvafen.client.tool.Utils;
import com.klinker.android.link_builder.Link;
import com.zenvavo.common.adapter.FilterableArrayAdapter;

import java.util.LinkedList;
import java.util.List;

public class AlertsAdapter extends FilterableArrayAdapter<Alert> implements View.OnClickListener{
	
	private static final int MAX_FOLLOWING_SALES_ITEMS = 5;
	/**
	 * With five or more listed items only the first three image slots stay visible, leaving room
	 * for the see-more view.
	 */
	private static final int MAX_F_S_ITEMS_IF_MORE_THEN_FIVE = MAX_FOLLOWING_SALES_ITEMS-2;
	/**
	 * Character limit used by retrieveGroupedTextMessage before it cuts the text at a space.
	 */
	private static final int MAX_GROUPED_TEXT_LENGTHS = 58;

	public interface AlertsAdapterListener{
		public void onUserNameClicked(String userID, String userName);
		public void onItemPictureClicked(ItemMeta itemMeta);
		public void onUserFollowClicked(BasicUser author);
		public void onFollowingSalesClick(BasicUser author);
	}
	
	private AlertsAdapterListener listener;
	/**
	 * The list hosting the rows; used only to check whether a row is on screen before animating
	 * its background.
	 */
	private ListView holderView;
	
	public AlertsAdapter(Context context, ListView holderView, List<Alert> objects) {
		super(context, R.layout.item_alert, objects);
		this.holderView = holderView;
	}
	
	public void setListener(AlertsAdapterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Walks every item through getItem, so the count reflects read flags set by setStateRead or by
	 * the delayed marking in getView.
	 */
	public int getUnreadCount(){
		int result = 0;
		for(int i = 0; i < getCount(); i++){
			if(!getItem(i).isRead()){
				result++;
			}
		}
		return result;
	}
	
	public void removeByIndex(int clickedPosition){
		// Out-of-range positions are ignored; remove matches the item found at that index.
		if(getCount() > clickedPosition){
			remove(getItem(clickedPosition));
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Only changes the flags; rows recolor when notifyDataSetChanged makes them bind again.
	 */
	public void setStateRead(){
		for(int i = 0; i < getCount(); i++){
			getItem(i).setRead(true);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row stores its ViewHolder in the view_metas tag; the obtainHolder call below then
		// returns that cached holder instead of looking the views up again.
		if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_alert, parent, false);
            convertView.setTag(R.id.view_metas, obtainHolder(convertView));
        }
		
		final ViewHolder holder = obtainHolder(convertView);
		final Alert item = getItem(position);
		final View backgroundView = convertView;

		holder.time.setText(DateTimeUtils.calculateTimeDiff(getContext(), item.getUpdatedDate()));
		
		// Every child is re-tagged and its listener reset on each bind, since a recycled row may
		// still carry the previous alert.
		holder.image.setVisibility(View.GONE);
		holder.image.setTag(R.id.view_metas, item);
		holder.image.setOnClickListener(this);
		
		holder.followButton.setTag(R.id.view_metas, item);
		holder.followButton.setOnClickListener(this);
		
		if(item.getAuthor()!=null){
			holder.profilePicture.setVisibility(View.VISIBLE);
			holder.profilePicture.setTag(R.id.view_metas, item);
			holder.profilePicture.setOnClickListener(this);
			
			// Loads through the application context; the custom target rounds the bitmap, using
			// the view's layout width as the corner radius.
			Glide.with(getContext().getApplicationContext())
			.load(item.getAuthor().getProfilePicture()).asBitmap()
			.centerCrop()
			.placeholder(R.drawable.profile_placeholder)
			.animate(R.anim.abc_fade_in)
			.into(new BitmapImageViewTarget(holder.profilePicture) {
				@Override
			    protected void setResource(Bitmap resource) {
				    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
				    circularBitmapDrawable.setCornerRadius(holder.profilePicture.getLayoutParams().width);
				    circularBitmapDrawable.setAntiAlias(true);
				    holder.profilePicture.setImageDrawable(circularBitmapDrawable);
				}
			});
		}else{
			// Clears any pending load and leftover image on the recycled row when the alert has no
			// author.
			Glide.clear(holder.profilePicture);
			holder.profilePicture.setImageDrawable(null);
			holder.profilePicture.setTag(R.id.view_metas, null);
			holder.profilePicture.setOnClickListener(null);
			holder.profilePicture.setVisibility(View.GONE);
		}
		
		//populate following sales
		handleFollowingSales(holder, item);
		
		// 'following' alerts show the follow button in the author's current state; other alerts
		// show the item's main image if there is one, otherwise neither view.
		if(item!=null && item.getAuthor()!=null && item.getType().equals("following")){
			holder.followButton.setImageResource(item.getAuthor().isFollowing() ? R.drawable.following_button : R.drawable.follow_button);
			holder.image.setVisibility(View.GONE);
			holder.followButton.setVisibility(View.VISIBLE);
		}else{
			if(item.getProperties().getItemMeta()!=null && !TextUtils.isEmpty(item.getProperties().getItemMeta().getMainImage())){
				holder.image.setVisibility(View.VISIBLE);
				holder.followButton.setVisibility(View.GONE);
				Glide
				.with(getContext().getApplicationContext())
				.load(item.getProperties().getItemMeta().getMainImage())
				.animate(R.anim.abc_fade_in)
				.into(holder.image);
			}else{
				holder.image.setVisibility(View.GONE);
				holder.followButton.setVisibility(View.GONE);
			}			
		}
		
		// The background is set on every bind, so a recycled row never keeps the previous alert's
		// color.
		if(item.isRead()){
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.item_alert_read_background));
		}else{
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.item_alert_unread_background));
		}
		
		holder.action.setText(item.getMessage());
		LinkedList<LinksHelper.LinkDescriptor> links = new LinkedList<LinksHelper.LinkDescriptor>();
		
		// Makes the '@name' text inside the message tappable and routes it to onUserNameClicked.
		if(item.getAuthor()!=null){
			links.add(new LinksHelper.LinkDescriptor("@"+item.getAuthor().getName(), R.color.obvafen_blue, new Link.OnClickListener() {
				@Override
				public void onClick(String clickedText) {
					listener.onUserNameClicked(item.getAuthor().getUserID(), item.getAuthor().getName());
				}
			}));
		}
		
		holder.action.setTag(R.id.view_metas, item);
		holder.action.setOnClickListener(this);
		LinksHelper.applyLinks(getContext(), holder.action, links);
		
		
		// After one second the alert is marked read even if its row has scrolled away; the fade
		// plays only when the position lies between one above the first visible row and the last
		// visible row, e.g. first 4 and last 9 allows positions 3 to 9.
		if(!item.isRead()){
			
			//mark as read after a bit
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  item.setRead(true);
				  
				  ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 
						  getContext().getResources().getColor(R.color.item_alert_unread_background), 
						  getContext().getResources().getColor(R.color.item_alert_read_background));
				  
				  colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				      @Override
				      public void onAnimationUpdate(ValueAnimator animator) {
				    	  backgroundView.setBackgroundColor((Integer)animator.getAnimatedValue());
				      }

				  });
				  
				  if(holderView!=null &&
						  position >= (holderView.getFirstVisiblePosition()-1) &&
						  position <= (holderView.getLastVisiblePosition())){
					  
					  colorAnimation.start();
				  }
				  handler.removeCallbacks(this);
			  }
			}, 1000);
		}
		
		return convertView;
	}

	private void handleFollowingSales(ViewHolder holder, Alert item) {
		// For 'followingsales' the container, its tap and the touch handling are enabled; for
		// every other type the strip is hidden and its touch listener removed.
		if(item.getType().equals("followingsales")){
			holder.image.setVisibility(View.GONE);
			holder.followingSalesContainer.setTag(R.id.view_metas, item);
			holder.followingSalesContainer.setOnClickListener(this);
			holder.followingSalesContainer.setVisibility(View.VISIBLE);
			holder.followingSalesView.setOnTouchListener(new TouchListener(item.getAuthor()));
			
			if(item.hasProperties() && item.getProperties().getItemsImages()!=null){
				final List<String> items = item.getProperties().getItemsImages();
				// The index i counts every child of the container, including ones that are not
				// ImageViews, and also picks the image URL, so child positions and URL positions
				// line up one to one.
				for(int i = 0; i < holder.followingSalesContainer.getChildCount(); i++){
					if(holder.followingSalesContainer.getChildAt(i) instanceof ImageView){
						ImageView image = (ImageView) holder.followingSalesContainer.getChildAt(i);
						
						if(i < items.size()){
							// Example: 7 listed items and 5 URLs show children 0 to 2, hide 3 and
							// 4, and show the see-more view; with 4 listed items every child that
							// has a URL is shown.
							if(item.getProperties().getListedItems()>=5 && i >= MAX_F_S_ITEMS_IF_MORE_THEN_FIVE){
								image.setVisibility(View.GONE);
							}else{
								image.setVisibility(View.VISIBLE);
								Glide
								.with(getContext().getApplicationContext())
								.load(items.get(i))
								.animate(R.anim.abc_fade_in)
								.into(image);
							}
						}else{
							// Slots with no matching URL are hidden.
							image.setVisibility(View.GONE);
						}
					}
				}
				if(item.getProperties().getListedItems()>=5){
					holder.seeMoreView.setVisibility(View.VISIBLE);
				}else{
					holder.seeMoreView.setVisibility(View.GONE);
				}
			}
		}else{
			holder.followingSalesContainer.setVisibility(View.GONE);
			holder.followingSalesView.setOnTouchListener(null);
			holder.image.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("unused")
	private String obtainPrice(PayloadAlert payload){
		// Stays empty when there are no properties or no currency; any exception also leaves it
		// empty.
		String price = new String();
		try {
			if(payload.getProperties() != null) {
				if(!TextUtils.isEmpty(payload.getProperties().getCurrency())) {
					price = Utils.getCurrencySymbol(getContext(), payload.getProperties().getCurrency()) + com.obvafen.client.model.Utils.round(payload.getProperties().getAmount(), 2);
				}
			}
		} catch (Exception e) {}
		return price;
	}
	
	/**
	 * gets the icon for the alert type
	 */
	@SuppressWarnings("unused")
	private int getTypeIcon(String type) {
		// Returns 0 for null, empty or unknown types; several offer types share one icon.
		int result = 0;
		if(type != null && type.length() != 0) {
			if(type.equals("comment")) {
				result = R.drawable.someone_commented_item;
			}
			else if(type.equals("editeditem")) {
				result = R.drawable.someone_updated_item;
			}
			else if(type.equals("following")) {
				result = R.drawable.someone_started_following;
			}
			else if(type.equals("offerdeclined")) {
				result = R.drawable.someone_declined_offer;
			}
			else if(type.equals("offermade")) {
				result = R.drawable.someone_sent_offer;
			}
			else if(type.equals("offerreminder")) {
				result = R.drawable.someone_sent_offer;
			}
			else if(type.equals("offerupdated")) {
				result = R.drawable.someone_sent_offer;
			}
			else if(type.equals("sold") || type.equals("offeraccepted")) {
				result = R.drawable.someone_sent_offer;
			}
			else if(type.equals("solditem")) {
				result = R.drawable.someone_sold_item;
			}
			else if(type.equals("soldother")) {
				result = R.drawable.someone_sold_item;
			}
			else if(type.equals("text")) {
				result = R.drawable.someone_sent_message;
			}
		}
		return result;
	}
	
	private ViewHolder obtainHolder(View v) {
		ViewHolder holder = null;
		// Reuses the cached holder when the tag holds one, otherwise finds each view again; the
		// caller decides whether to store a new holder.
		if(v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof ViewHolder) {
			holder = (ViewHolder)v.getTag(R.id.view_metas);
		}
		else {
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.action = (TextView) v.findViewById(R.id.action);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.profilePicture = (ImageView) v.findViewById(R.id.user_profile_pic);
			holder.followButton = (ImageButton) v.findViewById(R.id.follow_button);
			holder.followingSalesView = (HorizontalScrollView) v.findViewById(R.id.following_sales_panel);
			holder.followingSalesContainer = (LinearLayout) v.findViewById(R.id.following_sales_container);
			holder.seeMoreView = v.findViewById(R.id.see_more);
		}
		
		return holder;
	}

	@Override
	public void onClick(View v) {
		// A tap on the message text hands the alert to Utils.handleAlert even when no listener is
		// set; the listener branches below run only for views tagged with an Alert.
		if(v.getId() == R.id.action){
			Utils.handleAlert((Activity) getContext(), ((Alert)v.getTag(R.id.view_metas)));
		}
		if(v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof Alert && listener!=null){
			
			Alert alert = (Alert) v.getTag(R.id.view_metas);
			
			if(v.getId()==R.id.user_profile_pic){
				// Profile taps on 'warningcontent' alerts are ignored.
				if(!alert.getType().equals("warningcontent")){
					listener.onUserNameClicked(alert.getAuthor().getUserID(), alert.getAuthor().getName());
				}
			}else if(v.getId()==R.id.image){
				// An image tap opens the item if there is one, and otherwise falls back to the
				// author's profile.
				if(alert.getProperties().getItemMeta()!=null){
					listener.onItemPictureClicked(alert.getProperties().getItemMeta());	
				}else if(alert.getAuthor()!=null){
					listener.onUserNameClicked(alert.getAuthor().getUserID(), alert.getAuthor().getName());
				}
			}else if(v.getId()==R.id.follow_button){
				listener.onUserFollowClicked(alert.getAuthor());
			}else if(v.getId()==R.id.following_sales_container){
				listener.onFollowingSalesClick(alert.getAuthor());
			}
		}
	}
	
	/**
	 * Only changes the model; rows show the new follow state the next time they are bound.
	 */
	public void updateUsersFollowingState(String userID, boolean followingState){
		for(int i = 0; i < getCount(); i++){
			Alert alert = getItem(i);
			if(alert.getAuthor()!=null && alert.getAuthor().getUserID().equals(userID)){
				alert.getAuthor().setFollowing(followingState);
			}
		}
	}

	private String retrieveGroupedTextMessage(List<String> textMessages){
		// Joins the messages with newlines, then drops the trailing one before checking the
		// length.
		StringBuilder builder = new StringBuilder();
		for(String text : textMessages){
			builder.append(text).append("\n");
		}
		if(builder.length() > 0){
			builder.deleteCharAt(builder.length() - 1);
		}
		if(builder.length() > MAX_GROUPED_TEXT_LENGTHS){
			// When over the limit, scans back from index MAX_GROUPED_TEXT_LENGTHS for a space,
			// deletes from there up to the last character and appends '...'; with no space found
			// the text is left as it is.
			for(int i = MAX_GROUPED_TEXT_LENGTHS; i > 0; i--){
				if(builder.charAt(i) == ' '){
					builder.delete(i, builder.length()-1);
					builder.append("...");
					break;
				}
			}
		}
		return builder.toString();
	}

	private static class ViewHolder {
		ImageView image;
		TextView action;
		TextView time;
		ImageView profilePicture;
		ImageButton followButton;
		HorizontalScrollView followingSalesView;
		LinearLayout followingSalesContainer;
		View seeMoreView;
	}
	
	private class TouchListener implements View.OnTouchListener {
		private boolean down = false;
		private BasicUser author;
		
		private TouchListener(BasicUser author){
			this.author = author;
		}

		/**
		 * down is set on a press and cleared by any move or cancel, so only a tap without
		 * scrolling counts as a click; returning false lets the scroll view still handle the
		 * gesture.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			final int action = motion.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				down = true;
				break;
			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_MOVE:
				down = false;
				break;
			case MotionEvent.ACTION_UP:
				if(down && listener!=null && author!=null){
					listener.onFollowingSalesClick(author);
				}
				down = false;
				break;
			}
			return false;
		}
	}

}
