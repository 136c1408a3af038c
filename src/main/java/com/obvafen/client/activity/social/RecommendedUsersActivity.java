/*
 * Shows a list of recommended users, either handed in through the launching intent or fetched from
 * the web service, and lets the user follow or unfollow them, open their profile or open one of
 * their sample items. The static open methods build the intent. onCreate reads it and either calls
 * setData directly or goes through loadData, whose callback also ends in setData. Clicks from list
 * rows arrive in onClick, which tells targets apart by view id and reads the user or item from the
 * view's view_metas tag. Every finish reports RESULT_OK to a caller that started the screen for a
 * result.
 */
package com.obvafen.client.activity.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.adapter.RecommendedUsersAdapter;
import com.obvafen.client.model.BasicItem;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.BasicUserWithSamples;
import com.obvafen.client.model.RecommendedUser;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendedUsersActivity extends AbstractLoadingActivity implements View.OnClickListener{
	
	public static final String BUNDLE_KEY_SHOW_NEXT_BUTTON = "show_next_button";
	public static final String BUNDLE_KEY_RECOMMENDED_USERS = "recommended_users";
	
	private ListView list;
	private List<RecommendedUser> recomendedUsers;
	
	private View emptyListMsgView;
	
	public static void openRecommendedUsers(Context context){
		context.startActivity(new Intent(context, RecommendedUsersActivity.class));
	}
	
	/**
	 * A null or empty list is not put in the intent, so onCreate then fetches the users itself
	 * instead of showing an empty list.
	 */
	public static void openRecommendedUsers(Context context, ArrayList<RecommendedUser> recommendedUsers, boolean showNextButton ){
		Intent intent = new Intent(context, RecommendedUsersActivity.class);
		intent.putExtra(BUNDLE_KEY_SHOW_NEXT_BUTTON, showNextButton);
		if(recommendedUsers!=null && !recommendedUsers.isEmpty()){
			intent.putParcelableArrayListExtra(BUNDLE_KEY_RECOMMENDED_USERS, recommendedUsers);	
		}
		context.startActivity(intent);
	}

	public static void openRecommendedUsersForResult(Activity context, ArrayList<RecommendedUser> recommendedUsers, boolean showNextButton, int requestCode ){
		Intent intent = new Intent(context, RecommendedUsersActivity.class);
		intent.putExtra(BUNDLE_KEY_SHOW_NEXT_BUTTON, showNextButton);
		if(recommendedUsers!=null && !recommendedUsers.isEmpty()){
			intent.putParcelableArrayListExtra(BUNDLE_KEY_RECOMMENDED_USERS, recommendedUsers);
		}
		context.startActivityForResult(intent, requestCode);
	}


	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_recommend_users);
		
		if(getSupportActionBar()!=null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Defaults to hidden when the extra or the intent itself is absent.
		boolean showNextButton = getIntent()!=null && getIntent().getBooleanExtra(BUNDLE_KEY_SHOW_NEXT_BUTTON, false);
		
		emptyListMsgView = findViewById(R.id.empty_list_msg);
		
		list = (ListView) findViewById(R.id.recommend_users_listView);
		
		// The header is added here, before setData sets any adapter on the list.
		list.addHeaderView(LayoutInflater.from(this).inflate(R.layout.fragment_recommend_users_list_header, null));
		
		Button nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setVisibility(showNextButton?View.VISIBLE:View.GONE);
		nextButton.setOnClickListener(this);
		
		if(getIntent()==null || !getIntent().hasExtra(BUNDLE_KEY_RECOMMENDED_USERS)){
			loadData();
		}else{
			recomendedUsers = getIntent().getParcelableArrayListExtra(BUNDLE_KEY_RECOMMENDED_USERS);
			setData(recomendedUsers);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_recommended_users);
	}
	
	
	private void loadData() {
		// Hides the list while the request runs; setData later turns loading off and shows either
		// the list or the empty message.
		showData(false);
		getWebService().getRecommendUsers(new ActivityDataRequestCallback<List<RecommendedUser>>(this, this) {
			
			@Override
			public void onRetryClicked() {
				loadData();
			}
			@Override
			public void onHandledWebServiceResult(List<RecommendedUser> result) {
				setData(result);
			}
		});
	}
	
	
	private void setData(List<RecommendedUser> result) {
		this.recomendedUsers = result;
		// A null result keeps any earlier adapter but still shows the empty message below.
		if(recomendedUsers!=null){
			list.setAdapter(new RecommendedUsersAdapter(this, this, recomendedUsers));
		}
		showEmptyListMsg(recomendedUsers==null || recomendedUsers.size()==0);
		setLoading(false);
	}
	
	@Override
	public void onClick(View v) {
		// Row views carry their model in the view_metas tag: user views hold a BasicUser and image
		// views hold a BasicItem.
		if(v.getId()==R.id.username || v.getId()==R.id.user_profile_pic){
			BasicUser user = (BasicUser)v.getTag(R.id.view_metas);
			if(user!=null){
				showUserProfile(user.getUserID());
			}
		}else if(v.getId()==R.id.follow){
			BasicUser user = (BasicUser)v.getTag(R.id.view_metas);
			if(user!=null){
				// The button flips at once: the tag and image change before the server call, which
				// is sent with no callback.
				if(user.isFollowing()==false){
					user.setFollowing(true);
					v.setTag(R.id.view_metas, user);
					((ImageView)v).setImageResource(R.drawable.following_button);
					getWebService().setUserFollowingState(user.getUserID(), true, null);
				}else{
					user.setFollowing(false);
					v.setTag(R.id.view_metas, user);
					((ImageView)v).setImageResource(R.drawable.follow_button);
					getWebService().setUserFollowingState(user.getUserID(), false, null);
				}
				// Copies the new state to every entry in recomendedUsers with the same ID, so the
				// list data matches the button.
				updateUserFollowingState(user.getUserID(), user.isFollowing());
				AppEventManager.getInstance().createEvent(user.isFollowing() ? R.string.analytics_event_followed : R.string.analytics_event_unfollowed, this);
				updateFollowingCount(user.isFollowing());
			}
		}else if(v.getId()==R.id.image){
			BasicItem item = (BasicItem)v.getTag(R.id.view_metas);
			if(item !=null){
				ItemDetailActivity.openItemDetails(this, item.getItemID());
			}
		}else{
			// Any other clicked view, including the next button, closes the screen.
			finish();
		}
	}
	
	//--------- UTILITY METHODS -----------------------------
	
	
	private void showEmptyListMsg(boolean visible) {
		emptyListMsgView.setVisibility(visible ? View.VISIBLE : View.GONE);
		showData(!visible);
	}

	/**
	 * Matches by user ID, so several entries with one ID all get the new state; does nothing
	 * before data has arrived.
	 */
	private void updateUserFollowingState(String userID, boolean isFollowing){
		if(recomendedUsers!=null){
			for(BasicUserWithSamples user : recomendedUsers){
				if(user.getUserID().equals(userID)){
					user.setFollowing(isFollowing);
				}
			}
		}
	}
	
	@Override
	public void finish() {
		// Set on every close, including back navigation and the next button, so a caller using
		// openRecommendedUsersForResult always gets RESULT_OK.
		setResult(Activity.RESULT_OK);
		super.finish();
	}
}
