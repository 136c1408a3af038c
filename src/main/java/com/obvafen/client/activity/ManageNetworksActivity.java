/*
 * Shows a list of social networks and a marketplace, and opens either a detail screen or a connect
 * flow for the tapped row. The "network" extra can open one row as soon as the screen starts. Each
 * onResume rebuilds the rows' connection state from UserInfoManager and MarketPlacesManager and
 * starts StoredFacebookAccountLoader again. The loader reports back through
 * onFacebookAccountsLoaded, which fills in the Facebook page row once loading ends.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvafen.client.R;
import com.obvafen.client.adapter.NetworkAdapter;
import com.obvafen.client.data.loader.StoredFacebookAccountLoader;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.FacebookAccount;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

public class ManageNetworksActivity extends AbstractLoadingActivity implements AdapterView.OnItemClickListener, StoredFacebookAccountLoader.StoredFacebookAccountLoaderListener {
	public static final int REQUEST_CODE_EDIT_NETWORKS = 0;

	public static final String BUNDLE_KEY_NETWORK = "network";

	/**
	 * Row positions in the adapter; onItemClick and checkConnectedNetworks use them as indexes.
	 */
	protected static final int FACEBOOK = 0;
	protected static final int FACEBOOK_PAGE = 1;
	protected static final int TWITTER = 2;
	protected static final int UNI_MARKETPLACE = 3;
	protected static final int INSTAGRAM = 4;

	/**
	 * Number of rows the adapter is built with, and the bound of the reset loop in
	 * checkConnectedNetworks.
	 */
	private static final int NETWORKS_COUNT = 4;

	private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";

	/**
	 * Values accepted in the BUNDLE_KEY_NETWORK extra; onCreate maps each one to a row position.
	 */
	private static final String NETWORK_FACEBOOK_PAGE = "facebook_page";
	private static final String NETWORK_FACEBOOK = "facebook";
	private static final String NETWORK_TWITTER = "twitter";
	private static final String NETWORK_UNI = "uni";

	private String chosenNetwork;
	private StoredFacebookAccountLoader fbAccountLoader;

	private NetworkAdapter adapter;

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with reportActivityStop in onStop so analytics can time the visible period of this
		// screen.
		GoogleAnalytics.getInstance(ManageNetworksActivity.this).reportActivityStart(ManageNetworksActivity.this);

		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_manage_networks);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(ManageNetworksActivity.this).reportActivityStop(ManageNetworksActivity.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_manage_networks);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.manage_networks_title);

		if (getIntent() != null) {
			chosenNetwork = getIntent().getStringExtra(BUNDLE_KEY_NETWORK);
		}

		ListView list = (ListView) findViewById(R.id.list);
		adapter = new NetworkAdapter(this, NETWORKS_COUNT);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// onResume also calls loadData, so on the first start the loader runs twice and
		// fbAccountLoader ends up holding the second instance.
		loadData();

		// Open the network requested by the caller right away
		if (chosenNetwork != null) {
			// An unrecognised value, or "instagram", leaves -1, and nothing is opened. For
			// example, "twitter" gives 2, which leads to the detail screen or to login with "TW".
			int position = -1;
			if (chosenNetwork.equals(NETWORK_FACEBOOK)) {
				position = FACEBOOK;
			} else if (chosenNetwork.equals(NETWORK_FACEBOOK_PAGE)) {
				position = FACEBOOK_PAGE;
			} else if (chosenNetwork.equals(NETWORK_TWITTER)) {
				position = TWITTER;
			} else if (chosenNetwork.equals(NETWORK_UNI)) {
				position = UNI_MARKETPLACE;
			}

			if (position >= 0) {
				// The parent and view are null, so onItemClick must use only the position. This
				// runs before onResume calls checkConnectedNetworks, so isConnected sees the
				// adapter as it was constructed.
				onItemClick(null, null, position, 1);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// RESULT_OK is set on every resume, so whoever started this screen for a result gets OK
		// however it is left.
		setResult(RESULT_OK);

		// The connection state is reset and rebuilt before the reload, so the rows never keep
		// flags from an earlier session.
		checkConnectedNetworks();
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;

		switch (position) {
		case FACEBOOK: {
			if (adapter.isConnected(position)) {
				showNetworkDetails(FACEBOOK);
			} else {
				// The Facebook row and the page row both use the "FB" login. Its result comes back
				// under request code 9001, which no code in this class reads.
				requestLogin("FB");
			}
			break;
		}

		case FACEBOOK_PAGE: {
			if (adapter.isConnected(position)) {
				showNetworkDetails(FACEBOOK_PAGE);
			} else {
				requestLogin("FB");
			}
			break;
		}

		case TWITTER: {
			if (adapter.isConnected(position)) {
				showNetworkDetails(TWITTER);
			} else {
				requestLogin("TW");
			}
			break;
		}

		case UNI_MARKETPLACE: {
			if (adapter.isConnected(position)) {
				showNetworkDetails(UNI_MARKETPLACE);

				AppEventManager.getInstance()
						.createEvent(AppEvent.createEvent(R.string.analytics_event_go_uni_registration, this));
			} else {
				intent = new Intent(ManageNetworksActivity.this, JoinMarketplaceActivity.class);
				startActivity(intent);
			}

			break;
		}

		case INSTAGRAM: {
			if (adapter.isConnected(position)) {
				showNetworkDetails(INSTAGRAM);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				// Opens the app store listing for Instagram when that row is not connected.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=" + INSTAGRAM_PACKAGE_NAME));
				startActivity(intent);
			}
			break;
		}

		default:
			break;
		}
	}

	private void showNetworkDetails(int state) {
		Intent intent = new Intent(this, ManageNetworkDetailActivity.class);
		// The row position becomes the "state" extra, so the detail screen gets values 0 to 4.
		intent.putExtra("state", state);
		startActivity(intent);
	}

	private void requestLogin(String network) {
		Intent intent = new Intent(this, SocialNetworkConnectActivity.class);
		intent.putExtra("bundle_key_social_network", network);
		startActivityForResult(intent, 9001);
	}

	private void loadData() {
		// Hides the list and shows the spinner until onFacebookAccountsLoaded reverses both.
		showData(false);
		setLoading(true);
		fbAccountLoader = new StoredFacebookAccountLoader(this);
		fbAccountLoader.execute();
	}

	@Override
	public void onFacebookAccountsLoaded(Map<String, FacebookAccount> result) {
		showData(true);
		setLoading(false);

		// Names are joined only when the loader found accounts and the preference also reports
		// them. For accounts "Ann" and "Bo", the page row shows "Ann, Bo".
		if (result != null && result.size() > 0 && PreferencesHelper.hasFacebookAccounts(getApplicationContext())) {
			StringBuilder builder = new StringBuilder();
			for (FacebookAccount account : result.values()) {
				builder.append((builder.length() > 0 ? ", " : "") + account.getName());
			}

			adapter.setUser(builder.toString(), 1);
		} else {
			// A failed, empty or disagreeing load clears any text the page row had before.
			adapter.setUser("", 1);
		}
	}

	private void checkConnectedNetworks() {

		// Every row first gets connect and then toggle, as a common starting point before the
		// stored data below is applied.
		for (int i = 0; i < NETWORKS_COUNT; i++) {
			adapter.connect(i);
			adapter.toggle(i);
		}

		for (String item : UserInfoManager.getInstance(this).getConnectedAuthMethodNames()) {
			if (item.equals("FB")) {
				// A single "FB" auth method marks both the profile row and the page row.
				adapter.connect(FACEBOOK);
				adapter.connect(FACEBOOK_PAGE);

				if (UserInfoManager.getInstance(this).hasUsername("FB")) {
					adapter.setUser(UserInfoManager.getInstance(this).getUsername("FB"), FACEBOOK);
				}

			} else if (item.equals("TW")) {
				adapter.connect(TWITTER);

				if (UserInfoManager.getInstance(this).hasUsername("TW")) {
					adapter.setUser(UserInfoManager.getInstance(this).getUsername("TW"), TWITTER);
				}
			}
		}

		MarketPlacesManager marketPlacesManager = MarketPlacesManager.getInstance(getApplicationContext());
		if (marketPlacesManager.hasMarketplaces()) {
			// Only the first connected marketplace's title is shown, even when there are several.
			if (marketPlacesManager.getConnectedMarketplaces().size() > 0) {
				adapter.toggle(UNI_MARKETPLACE);
				adapter.setUser(marketPlacesManager.getConnectedMarketplaces().get(0).getLocalizedTitle(),
						UNI_MARKETPLACE);
			}
		}
	}
}
