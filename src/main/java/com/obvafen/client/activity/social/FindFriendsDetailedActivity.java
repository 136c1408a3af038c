/*
 * Shows the friends found through one network (Facebook, Twitter or phone book), lets the user
 * follow or unfollow each one or all at once, and filters the list from a search box. onCreate
 * reads the network code from the intent and builds the views, then either starts a contacts
 * loader or calls loadData at once with no phone numbers; onContactsLoaded also leads into
 * loadData. loadData asks the web service for friends, and its callback either shows a login
 * fragment when the chosen social network is not connected, or merges every returned list into
 * filteredFriends and shows them or the invite panel. Retry, a RESULT_OK from a child activity and
 * update requests all rerun loadData with the stored contacts.
 */
package com.obvafen.client.activity.social;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.adapter.FindFriendsAdapter;
import com.obvafen.client.fragment.login.FacebookLoginFragment;
import com.obvafen.client.fragment.login.TwitterLoginFragment;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.v2.Friend;
import com.obvafen.client.model.v2.MyFriends;
import com.obvafen.client.model.v2.MyFriendsWrapper;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.ContactsManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FindFriendsDetailedActivity extends UserContactsActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener, BaseActivity.Updatable {
	/**
	 * Intent extra for the onboarding flag; when true, onCreate shows the next button and puts the
	 * follow-all row at the top of the friends container.
	 */
	private static final String INPUT_IS_ONBOARDING = "INPUT_IS_ONBOARDING";
	private enum NetworkConnected {
		FACEBOOK, TWITTER, PHONEBOOK
	}

	/**
	 * The "key" extra is the network code read in onCreate: 1 means Twitter, 2 phone book, and any
	 * other value Facebook.
	 */
	public static void openFindFriendsDetails(Context context, final int network) {
		Intent intent = new Intent(context, FindFriendsDetailedActivity.class);
		intent.putExtra("key", network);
		context.startActivity(intent);
	}

	/**
	 * finish is overridden to set RESULT_OK, so the caller gets that result whenever the screen
	 * closes through finish, whether or not onboarding is on.
	 */
	public static void openFindFriendsDetailsForResult(Activity context, final int network, int requestCode, boolean isOnboarding) {
		Intent intent = new Intent(context, FindFriendsDetailedActivity.class);
		intent.putExtra("key", network);
		intent.putExtra(INPUT_IS_ONBOARDING, isOnboarding);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Phone numbers passed to loadData. This is set only by onContactsLoaded, so it stays null
	 * when onCreate skips the loader, and the reload paths pass it as it is.
	 */
	private List<String> contacts = null;
	private NetworkConnected currentNetwork;
	private MyFriends friends;
	/**
	 * Merged list without duplicates that backs the adapter; follow-all changes its entries in
	 * place, and updateFollowAllState reads it.
	 */
	private List<Friend> filteredFriends;
	private FindFriendsAdapter adapter;
	private ImageView followAllButton;
	private View loadingIndicator;
	private ViewGroup containerFriends;
	private ViewGroup containerInvite;
	private View loginContent;
	private ListView list;
	/**
	 * Built in onCreate and handed to the adapter so that every row's follow icon, name and avatar
	 * share one handler.
	 */
	private View.OnClickListener followClickListener;
	private TextView textFriendsFound;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.follow_friends_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.find_friends));
		searchView.setOnQueryTextListener(this);
		((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
		((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.WHITE);
		
		// Returning true makes the inflated menu, including the search view, show.
		return true;
	}
	
	@Override
	protected void onContactsLoaded(List<String> contacts) {
		// A null result becomes an empty list, so this path always sends a list and later reloads
		// reuse it.
		if (contacts != null) {
			this.contacts = contacts;
		} else {
			this.contacts = new ArrayList<String>(0);
		}
		loadData(this.contacts);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_follow_friend);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getIntent() != null) {
			// Missing extra defaults to 0, which falls to Facebook; for example 2 selects the
			// phone book.
			switch (getIntent().getIntExtra("key", 0)) {
			case 1:
				currentNetwork = NetworkConnected.TWITTER;
				break;
			case 2:
				currentNetwork = NetworkConnected.PHONEBOOK;
				break;
			default:
				currentNetwork = NetworkConnected.FACEBOOK;
				break;
			}
		}
		containerFriends = (ViewGroup) findViewById(R.id.container_active_friends);
		View nextButton = findViewById(R.id.next_button);
		final boolean isOnboarding = getIntent() != null && getIntent().getBooleanExtra(INPUT_IS_ONBOARDING, false);
		// Inflated with no parent; onboarding puts it at index 0 (top), otherwise it is appended
		// after the existing children.
		ViewGroup followAllLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_follow_all, null);
		nextButton.setVisibility(isOnboarding ? View.VISIBLE : View.GONE);
		if(isOnboarding) {
			containerFriends.addView(followAllLayout, 0);
		} else {
			containerFriends.addView(followAllLayout);
		}
		setupTitle();
		followAllButton = (ImageView) findViewById(R.id.btn_follow_all);
		list = (ListView) findViewById(R.id.list_users);
		loadingIndicator = findViewById(R.id.loading_indicator);
		textFriendsFound = (TextView) findViewById(R.id.text_friends_found);
		containerInvite = (ViewGroup) findViewById(R.id.container_invite);
		loginContent = findViewById(R.id.content);

		findViewById(R.id.btn_invite).setOnClickListener(this);
		followAllButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// A tap on the follow icon flips the following flag on the BasicUser kept in the view tag,
		// sends the new state with no callback, swaps the icon, logs an analytics event and
		// updates the counts and the follow-all icon. A tap on the name or avatar opens that
		// user's profile.
		followClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.image_follow) {
					BasicUser user = (BasicUser) v.getTag(R.id.view_metas);
					if (!user.isFollowing()) {
						user.setFollowing(true);
						v.setTag(R.id.view_metas, user);
						// The local flag changes before the request, so the icon reflects the tap
						// at once without waiting for the server.
						getWebService().setUserFollowingState(user.getUserID(), true, null);
					} else {
						user.setFollowing(false);
						v.setTag(R.id.view_metas, user);
						v.setVisibility(View.VISIBLE);
						getWebService().setUserFollowingState(user.getUserID(), false, null);
					}

					((ImageView) ((View) v.getParent()).findViewById(R.id.image_follow)).setImageResource(user.isFollowing() ? R.drawable.following_button : R.drawable.follow_button);
					AppEventManager.getInstance().createEvent(user.isFollowing() ? R.string.analytics_event_followed : R.string.analytics_event_unfollowed,
							FindFriendsDetailedActivity.this);
					updateFollowingCount(user.isFollowing());
					updateFollowAllState();
				} else if (v.getId() == R.id.text_user_id || v.getId() == R.id.image_user_icon) {
					ProfileActivity.openProfile(FindFriendsDetailedActivity.this, ((BasicUser) v.getTag(R.id.view_metas)).getUserID());
				}
			}

		};

		// Contacts are loaded only when the phone book is enabled and, on Android 6 and later,
		// READ_CONTACTS has been granted at run time; earlier versions rely on the install-time
		// permission. Otherwise the friends request goes out with an empty phone list.
		if (ContactsManager.isPhoneBookEnabled(this) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))) {
			loaderManager = new ContactsLoaderManager();
			// initLoader with a fixed id reuses a loader already registered under that id instead
			// of starting a second one.
			getLoaderManager().initLoader(1234423, null, loaderManager);
		} else {
			loadData(new ArrayList<String>(0));
		}
	}

	/**
	 * The title is the same for every network; it is set only when a network was resolved from the
	 * intent.
	 */
	private void setupTitle() {
		if (currentNetwork != null) {
			setTitle(getString(R.string.constants_my_friends));
		}
	}

	/**
	 * Resets the screen to its loading state by hiding the login, invite and friends panels before
	 * each request.
	 */
	private synchronized void loadData(List<String> phones) {
		showLoginContent(false);
		containerInvite.setVisibility(View.GONE);
		containerFriends.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.VISIBLE);

		// Network codes sent to the server: "FB" or "TW" for the chosen social network, plus "PB"
		// when the phone book is enabled. For example, Twitter with the phone book gives [TW, PB],
		// and the phone book network alone gives [PB] or an empty list.
		List<String> socialNetworks = new LinkedList<>();

		if (currentNetwork.equals(NetworkConnected.FACEBOOK) || currentNetwork.equals(NetworkConnected.TWITTER)) {
			socialNetworks.add(currentNetwork == NetworkConnected.FACEBOOK ? "FB" : "TW");
		}

		if (ContactsManager.isPhoneBookEnabled(this)) {
			socialNetworks.add("PB");
		}

		getWebService().getMyFriends(socialNetworks, phones, true, null, new ActivityDataRequestCallback<MyFriends>(this, this) {
			@Override
			public void onRetryClicked() {
				// Retry repeats the request with the same phone list.
				loadData(phones);
			}

			@Override
			public void onHandledWebServiceResult(MyFriends result) {
				loadingIndicator.setVisibility(View.GONE);
				friends = result;
				final MyFriendsWrapper friendWrapper;
				// Only Facebook and Twitter check the connection. A wrapper that exists but is not
				// connected puts a login fragment into the content area and returns before any
				// list is built; a null wrapper falls through to the list.
				switch (currentNetwork) {
				case FACEBOOK:
					friendWrapper = friends.getFb();
					if (friendWrapper != null && !friendWrapper.isConnected()) {
						FacebookLoginFragment fragment = new FacebookLoginFragment();
						fragment.setCallback(FindFriendsDetailedActivity.this);
						// commitAllowingStateLoss lets the transaction run even if the response
						// arrives after the activity saved its state.
						getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commitAllowingStateLoss();
						showLoginContent(true);
						return;
					}
					break;
				case TWITTER:
					friendWrapper = friends.getTw();
					if (friendWrapper != null && !friendWrapper.isConnected()) {
						TwitterLoginFragment fragment = new TwitterLoginFragment();
						fragment.setCallback(FindFriendsDetailedActivity.this);
						getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commitAllowingStateLoss();
						showLoginContent(true);
						return;
					}
					break;
				default:
					break;
				}

				// Lists are merged in the order phone book, Facebook, Twitter, so a friend found
				// in several keeps its first position.
				filteredFriends = new LinkedList<>();

				if (friends.getPb() != null && friends.getPb().getList() != null) {
					addFriendsToList(friends.getPb().getList(), filteredFriends);
				}

				if (friends.getFb() != null && friends.getFb().getList() != null) {
					addFriendsToList(friends.getFb().getList(), filteredFriends);
				}

				if (friends.getTw() != null && friends.getTw().getList() != null) {
					addFriendsToList(friends.getTw().getList(), filteredFriends);
				}

				// An empty merge shows the invite panel; setAdapter is reached only with at least
				// one friend.
				if ((filteredFriends == null) || (filteredFriends.size() == 0)) {
					showInviteContainer();
				} else {
					showFriendsContainer();
					setAdapter();
				}
			}

			@Override
			public void setError(Activity activity, Exception e) {
				showToast(getString(R.string.login_failed_new));
			}
		});
	}

	/**
	 * Skips any friend already present according to Friend.equals. For example, a friend returned
	 * by both the phone book and Facebook is added once, from the phone book list. Each contains
	 * call scans the whole list.
	 */
	private void addFriendsToList(List<Friend> allFriends, List<Friend> filteredFriends) {
		for (Friend friend : allFriends) {
			if (!filteredFriends.contains(friend)) {
				filteredFriends.add(friend);
			}
		}
	}

	private void showLoginContent(boolean show) {
		loginContent.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * One friend uses the singular string, for example "1 " plus find_friend_found; any other
	 * count uses the plural.
	 */
	private void setAdapter() {
        if (filteredFriends.size() == 1) {
            textFriendsFound.setText(filteredFriends.size() + " " + getString(R.string.find_friend_found));
        } else {
            textFriendsFound.setText(filteredFriends.size() + " " + getString(R.string.find_friends_found));
        }
        adapter = new FindFriendsAdapter(this, filteredFriends);
		adapter.setListener(followClickListener);
		list.setAdapter(adapter);
		// Sets the follow-all icon to match the freshly shown list.
		updateFollowAllState();
	}

	private void showFriendsContainer() {
		containerInvite.setVisibility(View.GONE);
		containerFriends.setVisibility(View.VISIBLE);
	}

	private void showInviteContainer() {
		containerFriends.setVisibility(View.GONE);
		containerInvite.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_button:
			finish();
			break;
		case R.id.btn_invite:
			// The invite button opens the Facebook tab for Facebook and the Twitter tab for every
			// other network, including the phone book.
			InviteFriendsActivity.openInviteFriends(this, (currentNetwork == NetworkConnected.FACEBOOK) ? InviteFriendsActivity.TAB_TAG_FACEBOOK : InviteFriendsActivity.TAB_TAG_TWITTER);
			break;
		// Follows every friend not yet followed. For example, with 5 friends of whom 2 are
		// followed, 3 requests and 3 analytics events go out and followCount ends at 3.
		case R.id.btn_follow_all:
			if (filteredFriends != null && filteredFriends.size() > 0) {
				BasicUser basicUser = null;
                int followCount = 0;
				for (int i = 0; i < filteredFriends.size(); i++) {
					basicUser = filteredFriends.get(i).getUser();
					
					if(!basicUser.isFollowing()) {
						basicUser.setFollowing(true);
						AppEventManager.getInstance().createEvent(R.string.analytics_event_followed, FindFriendsDetailedActivity.this);
						getWebService().setUserFollowingState(basicUser.getUserID(), true, null);
						Friend socialNetworkFriend = filteredFriends.get(i);
						socialNetworkFriend.setUser(basicUser);
						filteredFriends.set(i, socialNetworkFriend);
						updateFollowingCount(basicUser.isFollowing());
                        followCount++;
                    }
				}

                // The icon and the row refresh change only when at least one follow was sent.
                if (followCount > 0) {
                    followAllButton.setImageResource(R.drawable.following_all_button);
                    adapter.refreshAdapter();
                }
			}
			break;
		default:
			break;
		}

	}

	private void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Before the first successful load there is no adapter, so the query is ignored. Returning
		// false lets SearchView run its default handling.
		if (adapter != null) {
			adapter.getFilter().filter(query);
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if(adapter != null) {
			adapter.getFilter().filter(query);
		}
		return false;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with RESULT_OK reloads, for example after a login screen returns
        // successfully.
        if (resultCode == Activity.RESULT_OK) {
            loadData(contacts);
        }
    }

	@Override
	public void onUpdateRequested(Bundle extra) {
		// Skips the reload when the activity is closing, so no request starts for a screen that is
		// going away.
		if(!isFinishing()) {
			loadData(contacts);
		}
	}
	
	/**
	 * The icon shows "following all" only when every friend that has a user is followed; friends
	 * without a user are ignored, and an empty or null list leaves the icon as it is.
	 */
	private void updateFollowAllState() {
		boolean isFollowing = true;
		
		if(filteredFriends == null || filteredFriends.size() == 0) {
			return;
		}

		for (Friend fr : filteredFriends) {
			if (fr.hasUser() && !fr.getUser().isFollowing()) {
				isFollowing = false;
				break;
			}
		}
		
		followAllButton.setImageResource(isFollowing ? R.drawable.following_all_button : R.drawable.follow_all_button);
	}
	
	/**
	 * Every close through finish, including the next button, reports RESULT_OK.
	 */
	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}
}
