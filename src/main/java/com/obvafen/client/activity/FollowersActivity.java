/*
 * Shows a paged list of the users who follow, or are followed by, one user, fetching 30 at a time
 * from the web service and asking for the next page when scrolling nears the end. A follow button
 * tap changes the row at once, is recorded in followingsMap and deltaFollowingsCount, and is sent
 * to the server; a failed request reverts it. Tapping a name or picture opens that profile and
 * first registers a content observer on that user's followers URI, so a follow state changed there
 * is copied back into matching rows. On finish, the map and the net change in follows go back to
 * the caller as the result.
 */
package com.obvafen.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.adapter.FilterableArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FollowersActivity extends AbstractLoadingActivity implements AbsListView.OnScrollListener {

	// Bundle Keys
	public final static String BUNDLE_KEY_TYPE = "bundle_key_type";
	public final static String BUNDLE_KEY_USER_ID = "bundle_key_user_id";
	public final static String BUNDLE_KEY_USER_NAME = "bundle_key_user_name";
	public final static String BUNDLE_KEY_DELTA_FOLLOWING_COUNT = "bundle_key_delta_following_count";

	/**
	 * Used both as the incoming extra and as the result extra in finish, so the caller reads the
	 * map back under the same key it sent.
	 */
	public final static String IO_PARAM_FOLLOWING_CACHE = "following_cache";

    /**
     * The user id is appended to form the URI each observer watches; onChange reads the id from
     * the path and the follow state from the fragment.
     */
    public final static String FOLLOWERS_BASE_URI = "obvafen://followers/";

	// Types
	public final static int TYPE_FOLLOWERS = 1;
	public final static int TYPE_FOLLOWING = 2;

	/**
	 * How many rows may remain below the visible ones before onScroll requests the next page.
	 */
	private static final int LIST_ITEM_THRESHOLD = 3;

	/**
	 * Cleared when a page returns fewer than 30 users; reset to true on every reload from offset
	 * 0.
	 */
	private boolean hasMoreItems = true;
	/**
	 * Keeps onScroll from starting a second request while one is running; setData clears it.
	 */
	private boolean isLoading;

	/**
	 * Count of rows fetched so far, used as the offset of the next page; unfollowing on the
	 * viewer's own following list moves it back so it stays in step with the shrunk server list.
	 */
	private int itemOffset = 0;

	private int type;
	private String userId;
	private String userName;
	private ListView list;
	private FollowersAdapter adapter;

	private View emptyListPlaceholder;
	private TextView emptyListTextView;

	private View smallLoadIndicator;

	/**
	 * User id to follow state; in getView a true entry forces the followed icon, while a false or
	 * missing entry leaves the model's own state.
	 */
	private HashMap<String, Boolean> followingsMap = null;
	/**
	 * Net follows minus unfollows made on this screen, including reverted ones; returned in
	 * finish.
	 */
	private AtomicInteger deltaFollowingsCount = new AtomicInteger(0);

    /**
     * One observer per user whose profile was opened from here; all are unregistered in onDestroy.
     */
    private ArrayList<FollowersContentObserver> observers;

    /**
     * Started for a result so the map and delta set in finish reach the caller under requestCode.
     */
    public static void openFollowers(Activity context, int requestCode, String userId, String userName, int type, HashMap<String, Boolean> followingsMap) {
		Intent intent = new Intent(context, FollowersActivity.class);
		intent.putExtra(BUNDLE_KEY_USER_ID, userId);
		intent.putExtra(BUNDLE_KEY_USER_NAME, userName);
		intent.putExtra(BUNDLE_KEY_TYPE, type);
		intent.putExtra(IO_PARAM_FOLLOWING_CACHE, followingsMap);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty id or the signed-in user's id counts as viewing one's own list and picks the
		// "my" screen names.
		if (TextUtils.isEmpty(userId) ||
				UserInfoManager.getInstance(this).isSameUser(userId)) {
			AppEventManager.getInstance().sendScreenEvent(this, (type == TYPE_FOLLOWERS) ? R.string.screen_my_followers : R.string.screen_my_following);
		} else {
			AppEventManager.getInstance().sendScreenEvent(this, (type == TYPE_FOLLOWERS) ? R.string.screen_followers : R.string.screen_following);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_followers_v2);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

        observers = new ArrayList<>();

		if (getIntent() != null) {
			// A missing type falls back to the followers list.
			type = getIntent().getIntExtra(BUNDLE_KEY_TYPE, TYPE_FOLLOWERS);
			userId = getIntent().getStringExtra(BUNDLE_KEY_USER_ID);
			userName = getIntent().getStringExtra(BUNDLE_KEY_USER_NAME);
			followingsMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra(IO_PARAM_FOLLOWING_CACHE);
			// The caller may pass no map; an empty one is created so later put and remove have a
			// map to work on.
			if (followingsMap == null) {
				followingsMap = new HashMap<>();
			}
		}

		// No id in the intent means the signed-in user's own list.
		if (userId == null) {
			userId = UserInfoManager.getInstance(this).getAuthId();
		}

		if (UserInfoManager.getInstance(this).isSameUser(userId)) {
			AppEventManager.getInstance().createEvent(AppEvent.createEvent((type == TYPE_FOLLOWERS) ? R.string.analytics_event_go_my_followers : R.string.analytics_event_go_my_following, this));
		} else {
			AppEventManager.getInstance().createEvent(AppEvent.createEvent((type == TYPE_FOLLOWERS) ? R.string.analytics_event_go_others_followers : R.string.analytics_event_go_others_following, this));
		}
		setTitle((type == TYPE_FOLLOWERS) ? R.string.followers_page_title : R.string.following_page_title);

		list = (ListView) this.findViewById(R.id.list);
		adapter = new FollowersAdapter(new ArrayList<BasicUser>(0));
		list.setAdapter(adapter);
		list.setOnScrollListener(this);

		emptyListPlaceholder = findViewById(R.id.empty_list_placeholder);
		emptyListTextView =(TextView) findViewById(R.id.empty_list_text);

		smallLoadIndicator = findViewById(R.id.small_loading_indicator);

		// First page at offset 0, which also clears the adapter and resets paging.
		loadData();
	}

    @Override
    public void onDestroy() {
        // Each observer registered in registerContentObserverForUserId is removed here so none
        // outlives the activity.
        for(ContentObserver observer : observers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

	private void loadData() {
		loadData(0);
	}

	private void loadData(int offset) {
		if (type == TYPE_FOLLOWERS) {
			loadFollowers(offset);
		} else {
			loadFollowing(offset);
		}
	}

	private void loadFollowers(int offset) {
		// With no user id the load is skipped and only a Crashlytics report of the auth and intent
		// state is sent, leaving the current list and flags as they are.
		if (TextUtils.isEmpty(userId)) {
			Crashlytics.logException(new Exception("Error. UserId is empty. Has auth: "
					+ UserInfoManager.getInstance(this).hasAuth() + "; hasParams: "
					+ ((getIntent() != null) ? getIntent().hasExtra(BUNDLE_KEY_USER_ID) : false)));
			return;
		}
		isLoading = true;
		// Offset 0 is a full reload: the list is hidden behind the main loading view, rows cleared
		// and paging reset; later pages only show the small indicator under the list.
		if (offset == 0) {
			showData(false);
			setLoading(true);
			adapter.clear();
			itemOffset = 0;
			hasMoreItems = true;
		} else {
			showSmallLoadIndicator(true);
		}

		// Page size 30 must match the check in setData that ends paging.
		Range range = new Range(offset, 30);
		getWebService().getFollowers(true, userId, range, new ActivityDataRequestCallback<List<BasicUser>>(this, this) {

			@Override
			public void onRetryClicked() {
				// Retry repeats the same page rather than starting over.
				loadFollowers(offset);
			}

			@Override
			public void onHandledWebServiceResult(List<BasicUser> result) {
				setLoading(false);
				setData(result);
			}
		});
	}

	private void loadFollowing(int offset) {
		isLoading = true;
		if (offset == 0) {
			showData(false);
			setLoading(true);
			adapter.clear();
			itemOffset = 0;
			hasMoreItems = true;
		} else {
			showSmallLoadIndicator(true);
		}

		Range range = new Range(offset, 30);
		getWebService().getFollowing(true, userId, range, new ActivityDataRequestCallback<List<BasicUser>>(this, this) {

			@Override
			public void onRetryClicked() {
				loadFollowing(offset);
			}

			@Override
			public void onHandledWebServiceResult(List<BasicUser> result) {
				setLoading(false);
				setData(result);
			}
		});
	}

	private void showSmallLoadIndicator(boolean visible) {
		smallLoadIndicator.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends a page: the first goes in through addAll and later ones through addAllUnique, then
	 * paging state is advanced and the loading views hidden.
	 */
	private void setData(List<BasicUser> result) {
		if (adapter == null) {
			adapter = new FollowersAdapter(new ArrayList<BasicUser>());
			list.setAdapter(adapter);
		}
		if (adapter.getCount() == 0) {
			adapter.addAll(result);
		} else {
			adapter.addAllUnique(result);
		}
		adapter.notifyDataSetChanged();

		// For pages of 30, 30 and 12 users the offset goes 30, 60, 72, and the 12-user page also
		// clears hasMoreItems.
		itemOffset += result.size();

		if (result.size() < 30) {
			hasMoreItems = false;
		}

		showData(true);
		setLoading(false);
		showSmallLoadIndicator(false);
		isLoading = false;
		showEmptyListMsg(adapter == null || adapter.getCount() == 0);
	}

	/**
	 * Sets the message text (own list versus another user's, formatted with their name or "This
	 * user") and shows either the placeholder or the list, never both.
	 */
	private void showEmptyListMsg(boolean visible) {
		if (UserInfoManager.getInstance(this).isSameUser(userId)) {
			emptyListTextView.setText((type == TYPE_FOLLOWERS) ? R.string.followers_page_self_followers_empty_list_msg :
					R.string.followers_page_self_following_empty_list_msg);
		} else {
			emptyListTextView.setText(String.format(getString((type == TYPE_FOLLOWERS) ? R.string.followers_page_other_followers_empty_list_msg :
							R.string.followers_page_other_following_empty_list_msg),
					((!TextUtils.isEmpty(userName)) ? userName : "This user")));
		}

		emptyListPlaceholder.setVisibility(visible ? View.VISIBLE : View.GONE);
		list.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

    /**
     * Registers at most one observer per user id; main-looper handler makes onChange run on the UI
     * thread, where setUserFollowing touches row views. Passing true also matches URIs below the
     * user's base URI.
     */
    private void registerContentObserverForUserId(String userId) {
        for(FollowersContentObserver observer : observers) {
            if(observer.isSameObserver(userId)) { return; }
        }

        FollowersContentObserver observer = new FollowersContentObserver(new Handler(Looper.getMainLooper()), userId);
        Uri uri = Uri.parse(FOLLOWERS_BASE_URI + userId);

        getContentResolver().registerContentObserver(uri, true, observer);
        observers.add(observer);
    }

    /**
     * Updates the matching users' models, and the rows that currently have views, matched by the
     * user id tag set in getView.
     */
    private void setUserFollowing(String userId, boolean isFollowing) {
        // Every model with this id is updated, so rows scrolled out of view show the new state
        // when getView runs again.
        for(int i = 0; i < adapter.getCount(); i++) {
            if(adapter.getItem(i).getUserID().equals(userId)) {
                adapter.getItem(i).setFollowing(isFollowing);
            }
        }
        // Only rows that have views are repainted; their tag is the user id set at the end of
        // getView.
        for(int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if(view.getTag(R.id.view_metas).equals(userId)) {
                ((ImageView) view.findViewById(R.id.follow_button)).setImageResource(isFollowing ? R.drawable.ic_followed : R.drawable.ic_follow);
                view.findViewById(R.id.follow_button).setContentDescription(isFollowing ? getString(R.string.item_selected) : getString(R.string.item_unselected));

            }
        }
    }

	/**
	 * Always reports RESULT_OK, even with no changes, so the caller can merge the map and add the
	 * delta to its count.
	 */
	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra(IO_PARAM_FOLLOWING_CACHE, followingsMap);
		result.putExtra(BUNDLE_KEY_DELTA_FOLLOWING_COUNT, deltaFollowingsCount.intValue());
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	public void onRefresh() {
		// The pull-to-refresh spinner is stopped at once because the offset-0 reload shows its own
		// loading view.
		pullToRefreshLayout.setRefreshing(false);
		loadData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!isLoading && hasMoreItems) {
			// Example: 30 rows, 10 visible, first visible 17 gives 30 - 10 = 20 <= 17 + 3, so the
			// next page loads; visibleItemCount > 0 keeps this from firing before layout.
			if (visibleItemCount > 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem + LIST_ITEM_THRESHOLD)) {
				// Set here so scroll events before the request starts do not queue another, even
				// when loadFollowers returns early.
				isLoading = true;
				loadData(itemOffset);
			}
		}
	}

	/**
	 * Rows carry their BasicUser in the view_metas tag on the name, picture and follow button so
	 * onClick can find the model, and the row's user id on the row view itself.
	 */
	private class FollowersAdapter extends FilterableArrayAdapter<BasicUser> implements View.OnClickListener {

		public FollowersAdapter(List<BasicUser> list) {
			super(FollowersActivity.this, android.R.layout.simple_list_item_1, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BasicUser user = getItem(position);
			// The follow button is hidden for signed-out viewers and on the viewer's own row.
			boolean showFollowButton = UserInfoManager.getInstance(getApplicationContext()).hasAuth() &&
					!UserInfoManager.getInstance(getApplicationContext()).getAuthId().equals(user.getUserID());

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_followers, parent, false);
			}

			TextView username;
			username = (TextView) convertView.findViewById(R.id.username);
			username.setText("@" + user.getName());
			username.setTag(R.id.view_metas, user);
			username.setOnClickListener(this);

			final ImageView userPicture = (ImageView) convertView.findViewById(R.id.user_profile_pic);
			userPicture.setTag(R.id.view_metas, user);
			userPicture.setOnClickListener(this);

			ImageView followButton = (ImageView) convertView.findViewById(R.id.follow_button);
			// Either the model or a true map entry marks the row as followed.
			final boolean isFollowing = (followingsMap != null && followingsMap.get(user.getUserID()) != null) ?
					followingsMap.get(user.getUserID()) : false;
			followButton.setImageResource((user.isFollowing() || isFollowing) ? R.drawable.ic_followed : R.drawable.ic_follow);
			followButton.setContentDescription((user.isFollowing() || isFollowing) ?
					getString(R.string.item_selected) :
					getString(R.string.item_unselected));
			// The picture is loaded as a bitmap and drawn with a corner radius equal to the view's
			// layout width, which rounds it into a circle.
			if (user.getProfilePicture() != null && user.getProfilePicture().length() > 0) {
				Glide.with(getContext().getApplicationContext()).load(user.getProfilePicture())
						.asBitmap()
						.centerCrop()
						.animate(R.anim.abc_fade_in)
						.into(new BitmapImageViewTarget(userPicture) {
							@Override
							protected void setResource(Bitmap resource) {
								RoundedBitmapDrawable circularBitmapDrawable =
										RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
								circularBitmapDrawable.setCornerRadius(userPicture.getLayoutParams().width);
								circularBitmapDrawable.setAntiAlias(true);
								userPicture.setImageDrawable(circularBitmapDrawable);
							}
						});
			} else {
				// Clearing any pending Glide request keeps a recycled row from later receiving the
				// previous user's picture.
				Glide.clear(userPicture);
				userPicture.setImageResource(R.drawable.profile_placeholder);
			}

			followButton.setTag(R.id.view_metas, user);
			followButton.setOnClickListener(this);
			followButton.setVisibility((showFollowButton) ? View.VISIBLE : View.GONE);

			convertView.setTag(R.id.view_metas, user.getUserID());


			return convertView;
		}

		@Override
		public void onClick(View v) {
			final BasicUser user = (BasicUser) v.getTag(R.id.view_metas);
			if (v.getId() == R.id.follow_button) {
				// The model is toggled first; all later steps read the new state.
				user.setFollowing(!user.isFollowing());

                final String userId = user.getUserID();
				// Taken before a possible removal so a failed request can put the row back at the
				// same place.
				final int position = getPosition(user);

				// Unfollowing on a following list drops the row; on the viewer's own list the
				// offset moves back one so the next page does not skip a user.
				if (type == TYPE_FOLLOWING && !user.isFollowing()) {
					remove(user);
					if (UserInfoManager.getInstance(FollowersActivity.this).isSameUser(FollowersActivity.this.userId)) {
						itemOffset--;
					}
				}
				notifyDataSetChanged();
				showEmptyListMsg((getCount() == 0));

				if (user.isFollowing()) {
					deltaFollowingsCount.incrementAndGet();
				} else {
					deltaFollowingsCount.decrementAndGet();
				}

				// Holds the new state while the request runs; both callbacks remove it, so the
				// entry only lasts until the server answers.
				followingsMap.put(userId, user.isFollowing());

				getWebService().setUserFollowingState(userId, user.isFollowing(), new DataRequestCallback<Void>() {

					@Override
					public void onWebServiceResult(Void result) {
						followingsMap.remove(userId);
					}

					@Override
					public void onWebServiceException(Exception e) {
						followingsMap.remove(userId);
						// The server kept the old state, so the tap is taken back: the toggle, the
						// removed row, the delta and the count.
						user.setFollowing(!user.isFollowing());
						if (type == TYPE_FOLLOWING && user.isFollowing()) {
							// The index is capped at the current count: a row at position 5 with
							// only 3 rows left goes back at 3.
							insert(user, Math.min(position, getCount()));
							if (UserInfoManager.getInstance(FollowersActivity.this).isSameUser(FollowersActivity.this.userId)) {
								itemOffset++;
							}
						}
						if (user.isFollowing()) {
							deltaFollowingsCount.incrementAndGet();
						} else {
							deltaFollowingsCount.decrementAndGet();
						}
						notifyDataSetChanged();
						showEmptyListMsg((getCount() == 0));
						updateFollowingCount(user.isFollowing());
					}
				});
				updateFollowingCount(user.isFollowing());
				AppEventManager.getInstance().createEvent((user.isFollowing() ? R.string.analytics_event_followed : R.string.analytics_event_unfollowed), FollowersActivity.this);

			} else if (v.getId() == R.id.user_profile_pic || v.getId() == R.id.username) {
				// Registered before the profile opens so follow changes made there reach these
				// rows.
				registerContentObserverForUserId(user.getUserID());
				ProfileActivity.openProfile(FollowersActivity.this, user.getUserID(), user.getName());
			}
		}
	}

    private class FollowersContentObserver extends ContentObserver {

        private String userId;

        public FollowersContentObserver(Handler handler, String userId) {
            super(handler);
            this.userId = userId;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument form through the two-argument form with no URI.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String userId = uri.getPath().replace("/", "");
            boolean isFollowing = Boolean.valueOf(uri.getFragment());

            setUserFollowing(userId, isFollowing);
        }

        /**
         * Used only to keep registerContentObserverForUserId from adding a second observer for the
         * same user.
         */
        public boolean isSameObserver(String userId) {
            return this.userId.equals(userId);
        }

    }

}
