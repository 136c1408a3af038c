/*
 * Shows a user search screen. A query typed in the toolbar search field, or passed in the start
 * intent, goes to the web service in pages of LOADING_LIMIT rows, which are appended to a list the
 * adapter shares. The search field exists only after onCreateOptionsMenu builds
 * ActionSearchHandler, which wires the editor action, text watcher and clear icon and runs any
 * stored query. offset, moreData and searchId hold the paging state: a new query resets the first
 * two and clears the list, and searchUser then bumps searchId so late responses from older queries
 * are dropped. A history list over a dimming layer can send a picked query back to the caller as
 * the activity result.
 */
package com.obvafen.client.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.adapter.SearchAdapter;
import com.obvafen.client.adapter.SearchUsersAdapter;
import com.obvafen.client.data.sugar.SearchHistory;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.LinkedList;
import java.util.List;

public class SearchUsersActivity extends AbstractLoadingActivity implements TextView.OnEditorActionListener, TextWatcher, OnMoreListener {
	
	/**
	 * Page size for each request; a page with fewer rows than this marks the end of results.
	 */
	private static final int LOADING_LIMIT = 50;

	public static final String SEARCH_TEXT = "search_text";
	
	public static final int REQUEST_SEARCH_USERS = 1993;
	
	/**
	 * Cleared once a page comes back short; onMoreAsked then stops requesting and hides the
	 * progress view.
	 */
	private boolean moreData = true;
    
    @BindView(R.id.user_list)
    SuperRecyclerView userList;
    
    @BindView(R.id.no_results_container)
    View noResultsContainer;
    
	/**
	 * Count of rows loaded so far, used as the start of the next page. Example: pages of 50 and
	 * then 20 leave it at 70, and moreData becomes false because 20 is below 50.
	 */
	private int offset = 0;

	/**
	 * Increased only when a request starts on an empty list, so paging requests share the id of
	 * their query; callbacks whose captured id differs return without touching the list.
	 */
	private int searchId = 0;
	
	/**
	 * Assigned only in ActionSearchHandler; searchUser reads it without a null check, so it must
	 * be set before any search starts.
	 */
	EditText searchTextView;
	
    private SearchUsersAdapter userAdapter;

	private UserSearchListController userSearchListController;

	@BindView(R.id.latest_searches)
	ListView searches;

	@BindView(R.id.layer)
	View layer;

	private View headerView;

	private SearchAdapter searchAdapter;

	/**
	 * True while the history list opened by a touch on the field is shown; back and a layer click
	 * reset it.
	 */
	private boolean showed;

	private EditText etSearch;

	private ImageView ivClear;
	
	/**
	 * Query from the start intent or from a history pick; ActionSearchHandler runs it when it is
	 * non-null.
	 */
	private String search;

	private MenuItem searchMenuItem;
	
	/**
	 * The same list instance is handed to SearchUsersAdapter, so adding or clearing here changes
	 * what the adapter shows after notifyDataSetChanged.
	 */
	private List<DetailedUser> result;
	
	/**
	 * Set when the intent carried SEARCH_TEXT; decides whether touching the field opens history or
	 * the field simply gets focus and the keyboard.
	 */
	private boolean cameFromFilters;

	private LinearLayoutManager mLayoutManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_users);
		ActionBar actionBar = getSupportActionBar();

		userSearchListController = new UserSearchListController();

		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		ButterKnife.bind(this);
		init();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resets paging, creates the shared list and adapter, and reads SEARCH_TEXT. When the search
     * field is still null, the stored query is run later by ActionSearchHandler instead.
     */
    private void init() {

		moreData = true;
		offset = 0;
		result = new LinkedList<>();
		mLayoutManager = new LinearLayoutManager(SearchUsersActivity.this);
        userList.setLayoutManager(mLayoutManager);
        userAdapter = new SearchUsersAdapter(this, result);
        userAdapter.setListener(userSearchListController);
        userList.setAdapter(userAdapter);
        userList.setupMoreListener(this, 10);
		
		if (getIntent() != null && getIntent().hasExtra(SEARCH_TEXT)) {
			cameFromFilters = true;

			search = getIntent().getStringExtra(SEARCH_TEXT);
			if (searchTextView != null) {
				searchTextView.setText(search);
				searchUser(new Range(offset, LOADING_LIMIT));
			}
		}
    }

    /**
     * Started for result, so the caller receives REQUEST_SEARCH_USERS with either RESULT_CANCELED
     * or RESULT_OK and the picked query.
     */
    public static void openSearchUsers(Activity activity) {
    	Intent intent = new Intent(activity, SearchUsersActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	activity.startActivityForResult(intent, REQUEST_SEARCH_USERS);
    }
    
	/**
	 * Passing a query makes the new screen run it at once and sets cameFromFilters.
	 */
	public static void openSearchUsers(Activity activity, String search) {
		Intent intent = new Intent(activity, SearchUsersActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(SEARCH_TEXT, search);
		activity.startActivityForResult(intent, REQUEST_SEARCH_USERS);
	}

	@Override
	public void onBackPressed() {
		// The first back press only hides the history list and the layer; a later one leaves with
		// RESULT_CANCELED.
		if (searches != null && searches.getVisibility() == View.VISIBLE) {
			searches.setVisibility(View.GONE);
			showed = false;
			layer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    int itemId = item.getItemId();
	    if (itemId ==  android.R.id.home) {
	    	this.setResult(RESULT_CANCELED);
	    	this.finish();
	    } else {
	    	handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}
    
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_activity_menu, menu);
		// Only the action view of menu_item_search_new is wired to the search logic;
		// searchMenuItem holds menu_item_search, which closeSearchField collapses.
		new ActionSearchHandler(MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search_new)));
		searchMenuItem = menu.findItem(R.id.menu_item_search);
		return true;
	}

	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
		// Requests the next page from offset while moreData holds; once a short page has arrived,
		// only the progress view is hidden.
		if (moreData) {
			searchUser(new Range(offset, LOADING_LIMIT));
		} else {
			userList.getMoreProgressView().setVisibility(View.GONE);
		}
	}

	/**
	 * Converts the screen width from pixels to density-independent units, e.g. 1080 px at density
	 * 3.0 gives 360.
	 */
	private int getActionBarWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = (int) ((displaymetrics.widthPixels) / getApplicationContext().getResources().getDisplayMetrics().density);
		return width;
	}
	
	private void searchUser(Range range) {
		// An empty list means a new query rather than a further page; only then is the id bumped
		// and the loading state shown in place of both the list and the empty message.
		if (result.size() == 0) {
			searchId++;
			setLoading(true);
			showData(false);
			showEmptyMsg(false);
		}
        
        // Blank or whitespace-only text sends no request; the toast shows and completion is
        // reported at once, which shows the empty message if nothing is loaded.
        if (!TextUtils.isEmpty(searchTextView.getText().toString()) && !TextUtils.isEmpty(searchTextView.getText().toString().trim())) {
        	String country = Utils.getUserCountry(this);        	
        	// Captured so each callback can tell whether its query is still the current one.
        	final int requestId = searchId;
        	getWebService().findUsers(searchTextView.getText().toString(), country, range, true, new DataRequestCallback<List<DetailedUser>>() {
				@Override
				public void onWebServiceResult(List<DetailedUser> data) {
					if (requestId != searchId) {
						return;
					}
					result.addAll(data);
					// offset advances by the rows actually returned, not by the requested limit.
					offset += data.size();
					if (data.size() < LOADING_LIMIT) {
						moreData = false;
					}
					
					reportUserSearchComplete();
				}
				
				@Override
				public void onWebServiceException(Exception e) {
					if (requestId != searchId) {
						return;
					}
					// A failure clears everything loaded, earlier pages included, so the empty
					// message shows.
					result.clear();
					reportUserSearchComplete();
				}
			});
        	// Logged for every request, paging ones included.
        	AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_searched_user, this));
        } else {
        	Toast.makeText(this, getString(R.string.empty_search_string_toast_message), Toast.LENGTH_LONG).show();
        	reportUserSearchComplete();
        }
	}
	
	private void reportUserSearchComplete() {
		// Exactly one of the list and the empty message ends up visible; a null list counts as
		// empty.
		setLoading(false);
		userAdapter.notifyDataSetChanged();
		showData(result != null && result.size() > 0);
		showEmptyMsg(result == null || result.size() == 0);
	}
    
	private void showEmptyMsg(boolean show) {
		noResultsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		 // Only the keyboard's search action starts a query. Paging is reset and the list cleared
		 // before searchUser, so searchUser treats it as new and bumps searchId; returning true
		 // marks the action handled.
		 if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			 offset = 0;
			 result.clear();
			 moreData = true;

			 // Scrolling back to the first row is posted 200 ms later on the list.
			 userList.postDelayed(new Runnable() {
				 @Override
				 public void run() {
					 mLayoutManager.scrollToPosition(0);
				 }
			 }, 200);
			searchUser(new Range(offset, LOADING_LIMIT));
			handled = true;
		 }
		 return handled;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// afterTextChanged sees the text after the edit, so the clear icon follows the new length.
		if (s.length() > 0) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			ivClear.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles row actions from SearchUsersAdapter: opening a profile and toggling follow.
	 */
	private class UserSearchListController implements SearchUsersAdapter.SearchUserClickListener {

		@Override
		public void onProfileClick(DetailedUser user) {
			ProfileActivity.openProfile(SearchUsersActivity.this, user.getUserID(), user.getUsername());
			// Collapses the search menu item once the profile has been opened.
			closeSearchField();
		}

		@Override
		public void onFollowClick(final View v, final DetailedUser user) {
			if (user == null && v != null) {
				return;
			}

			// Taps on the user's own row do nothing.
			if (UserInfoManager.getInstance(getApplicationContext()).isSameUser(user.getUserID())) {
				return;
			}

			// State and icon flip before the request. The failure callback flips them back.
			user.setFollowing(!user.isFollowing());
			((ImageView)v).setImageResource(user.isFollowing() ? R.drawable.btn_followed_new : R.drawable.btn_follow_new);

			getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(), new DataRequestCallback<Void>() {
				@Override
				public void onWebServiceResult(Void result) {
				}

				@Override
				public void onWebServiceException(Exception ex) {
					user.setFollowing(!user.isFollowing());
					((ImageView)v).setImageResource(user.isFollowing() ? R.drawable.btn_followed_new : R.drawable.btn_follow_new);
					updateFollowingCount(user.isFollowing());
				}
			});

			// The count is updated with the new state right away; the failure callback calls it
			// again with the reverted state.
			updateFollowingCount(user.isFollowing());

			// The event follows the new state, e.g. followed when the toggle made isFollowing
			// true.
			AppEventManager.getInstance().createEvent(user.isFollowing() ? R.string.analytics_event_followed :
					R.string.analytics_event_unfollowed, getApplicationContext());
		}

		public void closeSearchField() {
			if (searchMenuItem != null) {
				MenuItemCompat.collapseActionView(searchMenuItem);
			}
		}
	}
	
	/**
	 * Shows saved searches from SearchHistory; when the field has text, a header row offering a
	 * search for that text is added once.
	 */
	public void loadToolBarSearch() {
		searches.setVisibility(View.VISIBLE);
		List<String> latestSearches = SearchHistory.GetAllSearches();
		searchAdapter = new SearchAdapter(this, latestSearches);
		searches.setAdapter(searchAdapter);

		initHeaderView();

		if (searchTextView != null && !TextUtils.isEmpty(searchTextView.getText())) {
			headerView.setTag(R.id.search_tag, searchTextView.getText().toString());
			((TextView) headerView.findViewById(R.id.txt_search)).setText(
					getString(R.string.search_user, searchTextView.getText().toString()));
			if (searches.getHeaderViewsCount() == 0) {
				// The adapter is detached while the header is added and then set again, since
				// older ListView versions accept headers only before an adapter is set.
				searches.setAdapter(null);
				searches.addHeaderView(headerView);
				searches.setAdapter(searchAdapter);
			}
		}

		searches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The query read from the view tag goes back to the caller as extra
				// "bundle_search_string" with RESULT_OK, and the activity finishes.
				search = (String)view.getTag(R.id.search_tag);
				layer.setVisibility(View.GONE);
				getIntent().putExtra("bundle_search_string", search);
				setResult(RESULT_OK, getIntent());
				SearchUsersActivity.this.finish();
			}
		});
	}

	/**
	 * The header view is inflated once and reused; clicking it runs a new search in place rather
	 * than returning a result.
	 */
	private void initHeaderView() {
		if (headerView == null) {
			headerView = getLayoutInflater().inflate(R.layout.list_item_search, null);
		}
		headerView.findViewById(R.id.person_icon).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.item_icon).setVisibility(View.GONE);
		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search = (String)v.getTag(R.id.search_tag);

				offset = 0;
				result.clear();
				moreData = true;
				layer.setVisibility(View.GONE);

				userList.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLayoutManager.scrollToPosition(0);
					}
				}, 200);

				// searchUser queries the field's current text; search only stores the tag value.
				searchUser(new Range(offset, LOADING_LIMIT));
			}
		});
	}

	@OnClick(R.id.layer)
	void clickOnLayer(View v) {
		// Same effect as the first back press: hides the history and the layer itself.
		if (searches != null && searches.getVisibility() == View.VISIBLE) {
			searches.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			showed = false;
		}
	}

	/**
	 * Wires the toolbar search field: the editor action and text watcher go to the activity, and
	 * the clear icon goes to this handler.
	 */
	private class ActionSearchHandler implements View.OnClickListener {
		
		public ActionSearchHandler(View actionSearchFiledView) {
			if (actionSearchFiledView != null) {
				etSearch = (EditText) actionSearchFiledView.findViewById(R.id.text);
				searchTextView = etSearch;
				searchTextView.setHint(R.string.search_users_hint);
				ivClear = (ImageView) actionSearchFiledView.findViewById(R.id.image_clear);
				etSearch.setHint(R.string.search);
				etSearch.setWidth(Utils.pxFromDp(getApplicationContext(), getActionBarWidth()));
				
				if (ivClear != null) {
					ivClear.setOnClickListener(this);
				}
				
				searchTextView.setOnEditorActionListener(SearchUsersActivity.this);
				searchTextView.addTextChangedListener(SearchUsersActivity.this);
				
				// A query from the intent or an earlier pick is rerun with fresh paging once the
				// field exists.
				if (search != null) {
					searchTextView.setText(search);
					moreData = true;
					offset = 0;
					result.clear();
					searchUser(new Range(offset, LOADING_LIMIT));
				}
				
				// With cameFromFilters, the first touch on the field opens history over the layer,
				// and returning false lets the field still take the touch. Otherwise the field
				// gets focus and the soft keyboard after 200 ms.
				if (cameFromFilters) {
					searchTextView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (!showed) {
								showed = true;
								layer.setVisibility(View.VISIBLE);
								loadToolBarSearch();
							}
							return false;
						}
					});
				} else {
					new Handler().postDelayed(new Runnable() {
						
					        @Override
					        public void run() {
					        	searchTextView.requestFocus();
					        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					            imm.showSoftInput(searchTextView, InputMethodManager.SHOW_IMPLICIT);
					        }
					    }, 200);
				}
				
				// Puts the cursor at the end of any preset text.
				if (!TextUtils.isEmpty(searchTextView.getText())) {
					searchTextView.setSelection(searchTextView.getText().toString().length());
				}
			}
			
		}

		@Override
		public void onClick(View v) {
			// Clears the field and hides the icon.
			if (etSearch != null) {
				etSearch.setText("");
				ivClear.setVisibility(View.INVISIBLE);
			}
		}
	}
}
