/*
 * Shows the ways to find friends and opens the screen for the one chosen. It can be opened with a
 * network key in the intent. On first creation it jumps straight to that network's screen, while
 * the list of Facebook, Twitter, recommended users and user search is built on every creation.
 * Facebook and Twitter rows open the detailed screen with their list position as the network key.
 */
package com.obvafen.client.activity.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.search.SearchUsersActivity;
import com.obvafen.client.tool.ContactsManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsActivity extends AbstractLoadingActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys passed to the detailed screen; the Facebook and Twitter values match their rows'
	 * positions in the list.
	 */
	public static final int KEY_FACEBOOK = 0;
	public static final int KEY_TWITTER = 1;
	public static final int KEY_PHONE_BOOK = 2;
	public static final String BUNDLE_KEY_NETWORK = "network";
	/**
	 * Values accepted in the network extra and stored as each row's type for routing.
	 */
	private static final String SEARCH_USERS = "search";
	private static final String NETWORK_RECOMMENDED = "recommended";
	private static final String NETWORK_TWITTER = "twitter";
	private static final String NETWORK_FACEBOOK = "facebook";
	private static final String NETWORK_PHONE_BOOK = "phonebook";
	protected static final String KEY = "key";

	public static void openFindFriends(Context context) {
		openFindFriends(context, null);
	}

	/**
	 * An empty or null network leaves the extra unset, so the list opens without routing.
	 */
	public static void openFindFriends(Context context, String network) {
		Intent intent = new Intent(context, FindFriendsActivity.class);
		if (!TextUtils.isEmpty(network)) {
			intent.putExtra(BUNDLE_KEY_NETWORK, network);
		}
		context.startActivity(intent);
	}

	/**
	 * One row: the type used for routing, the shown title and an icon drawable id.
	 */
	private static final class NetworkItem {
		public final String type;
		public final String title;
		public final int imageId;

		public NetworkItem(String type, String title, int imageId) {
			this.type = type;
			this.title = title;
			this.imageId = imageId;
		}
	}

	private String chosenNetwork;

	/**
	 * Rows in display order; onItemClick and the adapter read them by position.
	 */
	private List<NetworkItem> data = new ArrayList<FindFriendsActivity.NetworkItem>(5);

	@Override
	public void onStart() {
		super.onStart();
		
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_find_friends);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_find_friends);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getIntent() != null) {
			chosenNetwork = getIntent().getStringExtra(BUNDLE_KEY_NETWORK);
		}
		setupListView();
		// Routing only on a fresh start keeps a re-created activity, e.g. after rotation, from
		// opening the target screen again.
		if (savedInstanceState == null) {
			routeToChosenNetwork();
		}
	}

	private void routeToChosenNetwork() {
		if (!TextUtils.isEmpty(chosenNetwork)) {
			switch (chosenNetwork) {
			case NETWORK_RECOMMENDED:
				RecommendedUsersActivity.openRecommendedUsers(this);
				break;
			case SEARCH_USERS:
				findUsers();
				break;
			case NETWORK_PHONE_BOOK:
				// The phone book route is skipped without notice when the phone book is not
				// enabled.
				if (ContactsManager.isPhoneBookEnabled(this)) {
					FindFriendsDetailedActivity.openFindFriendsDetails(this, KEY_PHONE_BOOK);
				}
				break;
			case NETWORK_FACEBOOK:
				FindFriendsDetailedActivity.openFindFriendsDetails(this, KEY_FACEBOOK);
				break;
			case NETWORK_TWITTER:
				FindFriendsDetailedActivity.openFindFriendsDetails(this, KEY_TWITTER);
				break;
			default:
				// An unknown network value is logged as a non-fatal error, and the list stays
				// open.
				Crashlytics.logException(new AssertionError("Error. Undefined network type: " + chosenNetwork));
				break;
			}

		}
	}

	private void setupListView() {
		ListView list = (ListView) findViewById(R.id.listview_networks);

		// Order matters: Facebook at position 0 and Twitter at 1 equal KEY_FACEBOOK and
		// KEY_TWITTER, which the default branch of onItemClick passes on as the key.
		data.add(new NetworkItem(NETWORK_FACEBOOK, getString(R.string.constants_network_facebook),
				R.drawable.find_friends_facebook_icon));
		data.add(new NetworkItem(NETWORK_TWITTER, getString(R.string.constants_network_twitter),
				R.drawable.find_friends_twitter_icon));

		data.add(new NetworkItem(NETWORK_RECOMMENDED, getString(R.string.find_friends_recommended), R.drawable.find_usersrecommended_icon));
		data.add(new NetworkItem(SEARCH_USERS, getString(R.string.find_friends_search), R.drawable.find_usersrecommended_icon));

		ArrayAdapter<NetworkItem> adapter = new NetworksAdapter(this, R.layout.item_find_friends,
				R.id.item_text, data);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

	}

	/**
	 * Binds each row's title and icon from data by position; the text view id comes from the
	 * constructor while the icon view id is fixed.
	 */
	private class NetworksAdapter extends ArrayAdapter<NetworkItem> {
		private int resource;
		private int textView;
		private Context ctx;

		public NetworksAdapter(Context context, int resource,
				int textViewResourceId, List<NetworkItem> objects) {
			super(context, resource, textViewResourceId, objects);
			this.ctx = context;
			this.resource = resource;
			this.textView = textViewResourceId;
		}

		@Override	
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as it is, and only its text and icon are reset.
			if (view == null) {
				view = mInflater.inflate(resource, parent, false);
			}

			TextView text = (TextView) view.findViewById(textView);
			text.setText(data.get(position).title);
			ImageView image = (ImageView) view.findViewById(R.id.item_icon);
	        image.setImageResource(data.get(position).imageId);

			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		final String type = data.get(position).type;
		
		switch (type) {
		case NETWORK_RECOMMENDED:
			RecommendedUsersActivity.openRecommendedUsers(this);
			break;

		case SEARCH_USERS:
			findUsers();
			break;

		case NETWORK_PHONE_BOOK:
			// Without an enabled phone book it only shows a toast; otherwise it falls to the
			// default branch, which opens the detailed screen.
			if (!ContactsManager.isPhoneBookEnabled(this)) {
				Toast.makeText(this, R.string.constants_network_phone_book_absent, Toast.LENGTH_LONG).show();				
				break;
			}
			// falls through when the phone book is available
		default:
			// The position doubles as the network key; e.g. tapping the Twitter row at position 1
			// passes KEY_TWITTER.
			FindFriendsDetailedActivity.openFindFriendsDetails(this, position);
			break;
		}		
	}

	private void findUsers() {
		SearchUsersActivity.openSearchUsers(this);
	}
}
