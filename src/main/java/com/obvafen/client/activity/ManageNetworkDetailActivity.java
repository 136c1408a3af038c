/*
 * Shows and edits the sharing settings for one of five modes picked by the int "state" extra: 0
 * Facebook, 1 Facebook pages, 2 Twitter, 3 marketplace, 4 Instagram. In modes 0, 2, 3 and 4,
 * onCreate installs a ShareAdapter whose checkbox rows read PreferencesHelper flags and write them
 * back through saveSettings. In mode 1 the pages are fetched from the web service, then
 * StoredFacebookAccountLoader runs and its onFacebookAccountsLoaded callback installs PagesAdapter
 * and pre-checks the stored pages. Each page selection change goes through saveSelection, which
 * rewrites both the preferences and the stored FacebookAccount records. The shared state field
 * drives the title, the adapters, saveSettings and the unlink button.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.data.loader.StoredFacebookAccountLoader;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.FacebookAccount;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This Activity is used for managing the settings of a single social network
 * (or Facebook pages / marketplaces), selected by the "state" extra.
 */
public class ManageNetworkDetailActivity extends AbstractLoadingActivity
implements View.OnClickListener, StoredFacebookAccountLoader.StoredFacebookAccountLoaderListener 
{
	// Constants
	public static final String KEY_STATE = "state";
	/**
	 * Each ShareAdapter row and its checkbox carry one of these values under R.id.view_metas, and
	 * saveSettings maps that tag plus the current state to a preference; TAG_SHARE_COMMON appears
	 * only on row 0 in state 3.
	 */
	private static final int TAG_SHARE_LIKES = 0;
	private static final int TAG_SHARE_LISTINGS = 1;
	private static final int TAG_FOLLOW_OBVAFEN = 2;
	private static final int TAG_SHARE_COMMON = 3;
	/**
	 * Account id of the entry that loadFacebookPages drops when it comes first, so only pages are
	 * listed.
	 */
	private static final String FACEBOOK_PAGE_MAIN_ID = "$main";

	// State
	private int state;
	private ListView list;
	/**
	 * Kept so that a second result does not start another load while one is still running.
	 */
	private StoredFacebookAccountLoader fbAccountLoader;
	/**
	 * Stays null until accounts load in state 1, which is why saveSelection and onClick check it
	 * first.
	 */
	private PagesAdapter pagesAdapter;
	/**
	 * Stays null in state 1, so onCreate skips wiring it to the list.
	 */
	private ShareAdapter shareAdapter;
	/**
	 * The list from the web service, with the main entry removed; saveSelection persists the
	 * selected members.
	 */
	private List<FacebookAccount> facebookAccounts;

	@Override
	public void onStart() { 
		super.onStart();

		//Get an Analytics tracker to report app starts and app end.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// Runs on every start, so returning to the screen sends the screen event again.
		AppEventManager.getInstance().sendScreenEvent( this, R.string.screen_manage_networks);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_manage_network_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get paramaters
		if(getIntent() != null){
			// Falls back to 0 (Facebook) when the extra is missing; a value outside 0-4 matches no
			// case below, leaving shareAdapter null and the list empty.
			state = getIntent().getIntExtra(KEY_STATE, 0);
		}
		
		this.setTitle(R.string.manage_networks_title);
		// Replaces the generic title set just above whenever state is 0-4.
		titleSet();

		//Instantiate views
		list = (ListView) findViewById(R.id.list);
		Button btnUnlink = (Button) findViewById(R.id.btn_unlink);
		btnUnlink.setOnClickListener(this);
		TextView textUserName = (TextView) findViewById(R.id.text_username);

		// Instantiate adapters, load pages if it is necessary
		switch (state) {
		// Facebook: the username line shows only when a "FB" username is stored.
		case 0:
			shareAdapter = new ShareAdapter(this, false);
			if(UserInfoManager.getInstance(this).hasUsername("FB")){
				textUserName.setText(getString(R.string.manage_connected_as) + " " + UserInfoManager.getInstance(this).getUsername("FB"));
			}
			textUserName.setVisibility(UserInfoManager.getInstance(this).hasUsername("FB") ? View.VISIBLE : View.GONE );
			break;
		// Pages mode: there is no share adapter, and the list is filled later by the loader
		// callback; the button is relabelled so it resets the selection.
		case 1:
			shareAdapter = null;
			loadFacebookPages(false);
			btnUnlink.setVisibility(View.VISIBLE);
			btnUnlink.setText(R.string.manage_networks_reset);
			break;
		// Twitter passes true so the adapter adds a third "follow" row.
		case 2:
			shareAdapter = new ShareAdapter(this, true);
			if(UserInfoManager.getInstance(this).hasUsername("TW")){
				textUserName.setText(getString(R.string.manage_connected_as) + " " + UserInfoManager.getInstance(this).getUsername("TW"));
			}
			textUserName.setVisibility(UserInfoManager.getInstance(this).hasUsername("TW") ? View.VISIBLE : View.GONE );
			break;
		// Marketplace: a single share row, and the button leaves every connected marketplace.
		case 3:
			shareAdapter = new ShareAdapter(this, false);
			textUserName.setVisibility(View.GONE);
			btnUnlink.setText(R.string.manage_networks_marketplace_leave);
			btnUnlink.setVisibility(View.VISIBLE);
			break;
		// Instagram leaves the username line and button as the layout defines them.
		case 4:
			shareAdapter = new ShareAdapter(this, false);
			break;
		}

		// Set share adapter if it is needed
		if(shareAdapter != null){
			list.setAdapter(shareAdapter); 
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Flips the row's checkbox and saves using the tag ShareAdapter.getView put on
					// the row view; toggle() also fires the checkbox listener set in getView,
					// which calls saveSettings as well.
					CheckBox checkedTextView = (CheckBox) view.findViewById(R.id.checkbox);
					checkedTextView.toggle();
					saveSettings((Integer) view.getTag(R.id.view_metas), checkedTextView.isChecked());
				}
			});
		}

	}

	/**
	 * Shows the loading state, hides the data and requests the accounts; on retry it calls itself
	 * again with the callback's secondAttempt value.
	 */
	private void loadFacebookPages(final boolean secondAttemp){
		setLoading(true);
		showData(false);

		getWebService().getFacebookAccounts(new ActivityDataRequestCallback<List<FacebookAccount>>(this, this, secondAttemp) {
			@Override
			public void onRetryClicked() {
				loadFacebookPages(secondAttempt);
			}

			@Override
			public void onHandledWebServiceResult(List<FacebookAccount> result) {
				// Needs more than one account. A single entry only stops loading, while three
				// entries starting with "$main" leave two pages.
				if(result != null && result.size() > 1){
					facebookAccounts = result;					

					// Drop the main account entry, only pages are listed
					if(!TextUtils.isEmpty(facebookAccounts.get(0).getAccountId()) && facebookAccounts.get(0).getAccountId().equals(FACEBOOK_PAGE_MAIN_ID)){
						facebookAccounts.remove(0);
					}

					pagesAdapter = new PagesAdapter(facebookAccounts);
					// An AsyncTask can execute only once, so a fresh loader is created unless one
					// is RUNNING; a PENDING or FINISHED loader is replaced.
					if(fbAccountLoader == null || fbAccountLoader.getStatus() != AsyncTask.Status.RUNNING){
						fbAccountLoader = new StoredFacebookAccountLoader(ManageNetworkDetailActivity.this);
						fbAccountLoader.execute();					
					}
				} else {
					setLoading(false);
				}
			}			
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The up arrow acts as back; other items return false for default handling.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		}

		return handled;
	}

	/**
	 * Writes the selected ids to preferences, deletes all stored FacebookAccount rows, then saves
	 * only the loaded accounts whose id is selected. Selected ids with no loaded account stay in
	 * preferences but get no row. It logs an analytics event on every call and does nothing until
	 * both the adapter and the account list exist.
	 */
	private void saveSelection(){
		if(pagesAdapter != null && facebookAccounts != null){
			List<String> selectedIds = pagesAdapter.getSelected();
			PreferencesHelper.setFacebookAccounts(getApplicationContext(), selectedIds);
			FacebookAccount.deleteAll(FacebookAccount.class);
			for (FacebookAccount account : facebookAccounts) {
				if(selectedIds.contains(account.getAccountId())){
					account.save();
				}
			}
			AppEventManager.getInstance().createEvent( 
					AppEvent.createEvent( R.string.analytics_event_configure_facebook_pages, this ));
			
		}
	}

	/**
	 * Likes and listings toggles always log an enable or disable event. The write that follows
	 * depends on state: a pairing with no case, such as the follow tag in state 0 or any tag in
	 * state 1, writes nothing.
	 */
	private void saveSettings(int tag, boolean checked) {
		// General analytics
		if (tag == TAG_SHARE_LIKES || tag == TAG_SHARE_LISTINGS) {
			if (checked) {
				AppEventManager.getInstance().createEvent(AppEvent.createEvent(
						tag == TAG_SHARE_LIKES ? R.string.analytics_event_enable_share_likes : R.string.analytics_event_enable_share_listings,
								this));
			} else {
				AppEventManager.getInstance().createEvent(AppEvent.createEvent(
						tag == TAG_SHARE_LIKES ? R.string.analytics_event_disable_share_likes : R.string.analytics_event_disable_share_listings,
								this));
			}
		}
		
		//Specific
		switch (state) {
		case 0:
			if(tag == TAG_SHARE_LIKES){
				PreferencesHelper.setShareLikesFacebook(this, checked);
			} else if(tag == TAG_SHARE_LISTINGS){
				PreferencesHelper.setShareListingsFacebook(this, checked);
			}
			break;
			
		case 2:
			if(tag == TAG_SHARE_LIKES){
				PreferencesHelper.setShareLikesTwitter(this, checked);
			} else if(tag == TAG_SHARE_LISTINGS){
				PreferencesHelper.setShareListingsTwitter(this, checked);
			} else if(tag == TAG_FOLLOW_OBVAFEN){
				PreferencesHelper.setFollowObvafenTwitter(this, checked);
			} 
			break;
			
		case 3:
			if(tag == TAG_SHARE_COMMON){
				PreferencesHelper.setShareUni(this, checked);
			} 
			break;
			
		case 4:
			if(tag == TAG_SHARE_LIKES){
				PreferencesHelper.setShareLikesInstagram(this, checked);
			} else if(tag == TAG_SHARE_LISTINGS){
				PreferencesHelper.setShareListingsInstagram(this, checked);
			} 
			break;
		}
		
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.btn_unlink) {
			switch (state) {
			case 1:
				if(pagesAdapter != null){
					// toggleAll(false) clears the selection and saves it, so all stored page
					// accounts are deleted.
					pagesAdapter.toggleAll(false);
				}
				break;
			case 3:
				MarketPlacesManager manager = MarketPlacesManager.getInstance(getApplicationContext());
				if(manager.hasMarketplaces()){
					Marketplace market;
					// Each connected marketplace is removed locally and left on the server with a
					// null callback; the screen then closes even when there was none.
					for(Marketplace connected : manager.getConnectedMarketplaces()){
						market = connected;
						String marketplaceID = market.getMarketplaceID();
						manager.removeConnectedMarketplace(this, marketplaceID);
						getWebService().leaveMarketplace(marketplaceID, null);
					}
				}

				onBackPressed();
				break;
			}
		}
	}

	/**
	 * Called by StoredFacebookAccountLoader with the stored accounts keyed by account id; only
	 * here does the data become visible after a successful fetch.
	 */
	@Override
	public void onFacebookAccountsLoaded(Map<String, FacebookAccount> result) {
		setListForPages(result);
		showData(true);
	}

    /**
     * Chooses a per-network title; an unknown state keeps the title set in onCreate.
     */
    private void titleSet(){
		//Title
		switch (state) {
		case 0:
			setTitle(getString(R.string.constants_network_facebook));
			break;
		case 1:
			setTitle(getString(R.string.constants_network_facebook_page));
			break;
		case 2:
			setTitle(getString(R.string.constants_network_twitter));
			break;
		case 3:
			setTitle(getString(R.string.manage_networks_marketplace_title));
			break;
		case 4:
			setTitle(getString(R.string.constants_network_instagram));
			break;
		}
	}
	
    /**
     * Does nothing if the fetch produced no adapter; otherwise it swaps in the pages list and
     * pre-checks the ids from storage.
     */
    private void setListForPages(Map<String, FacebookAccount> storedMap){
		if(pagesAdapter != null){
			list.setAdapter(pagesAdapter);
			// Set onclick listener
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					// A row click flips that page's membership in the selection.
					pagesAdapter.toggleItem(((FacebookAccount)pagesAdapter.getItem(pos)).getAccountId());
				}
			});
			if(storedMap != null && storedMap.size() > 0){
				setCheckedPageFromSettings(new ArrayList<>(storedMap.keySet()));
			}
		}
	}
	
	/**
	 * Uses toggleItem(id, true), so each stored id adds a selection entry, triggers saveSelection
	 * and refreshes the list, even if the id matches no loaded page.
	 */
	private void setCheckedPageFromSettings(List<String> selectedIds) {
		for(String item:selectedIds){
			pagesAdapter.toggleItem(item,true); // just select
		}
	}

	/**
	 * Holds the selection as a list of account ids; every change is saved through saveSelection
	 * and redrawn with notifyDataSetChanged.
	 */
	private class PagesAdapter extends ArrayAdapter<FacebookAccount> implements CompoundButton.OnCheckedChangeListener
	{
		/**
		 * May contain ids from storage that match no row in the adapter.
		 */
		private List<String> selectedIds = new ArrayList<String>();

		public PagesAdapter(List<FacebookAccount> accountList) {
			super(getApplicationContext(), 0, accountList);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<String> getSelected(){
			return selectedIds;
		}

		/**
		 * true adds the id of every row, false clears everything; both then persist and refresh.
		 */
		public void toggleAll(boolean state){
			if(!state){
				selectedIds.clear();
			} else {
				for (int i = 0; i < getCount(); i++) {
					selectedIds.add(getItem(i).getAccountId());
				}
			}

			saveSelection();
			notifyDataSetChanged();
		}

		public void toggleItem(String pageId){
			// Selects the page when it is absent and deselects it when present.
			toggleItem(pageId, !selectedIds.contains(pageId));
		}

		public void toggleItem(String pageId, boolean state){
			if(!state){
				// List.remove(Object) drops only the first matching id.
				selectedIds.remove(pageId);
			} else {
				selectedIds.add(pageId);
			}

			saveSelection();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_facebook_account_select, parent, false);
			}

			((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).getName());
			CheckBox checkbox = ((CheckBox) convertView.findViewById(R.id.checkbox));
			// The listener is detached before setChecked so that binding a recycled row does not
			// call toggleItem and save; it is reattached afterwards.
			checkbox.setOnCheckedChangeListener(null);
			checkbox.setChecked(selectedIds.contains(getItem(position).getAccountId()));
			// The account is stored on the checkbox so onCheckedChanged knows which page it
			// belongs to.
			checkbox.setTag(R.id.view_metas, getItem(position));
			checkbox.setOnCheckedChangeListener(this);

			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn,
				boolean isChecked) {
			FacebookAccount acc = (FacebookAccount) btn.getTag(R.id.view_metas);
			toggleItem(acc.getAccountId(), isChecked);
		}
	}

	/**
	 * A fixed set of rows with no backing data (getItem returns null); each row's tag decides
	 * which preference it reads and writes.
	 */
	private class ShareAdapter extends BaseAdapter {
		private Context context;
		private boolean showAdditionalLine;
		
		public ShareAdapter (Context context, boolean showAdditionalFollowLine){
			this.context = context;
			this.showAdditionalLine = showAdditionalFollowLine;
		}

		@Override
		public int getCount() {
			// State 3 gives 1 row, Twitter (showAdditionalLine true) gives 3, every other state
			// gives 2.
			return state == 3 ? 1 : (showAdditionalLine? 3 : 2);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_facebook_account_select, parent, false);
			}

			TextView text = ((TextView) convertView.findViewById(R.id.title));
			final CheckBox checkbox = ((CheckBox) convertView.findViewById(R.id.checkbox));
			// Detached so the setChecked calls below do not trigger saveSettings on recycled rows.
			checkbox.setOnCheckedChangeListener(null);

			switch (position) {
			case 0:
				// In marketplace mode row 0 is the generic share toggle; everywhere else it is
				// share likes.
				if (state == 3) {
					text.setText((getString(R.string.manage_networks_share)));
					convertView.setTag(R.id.view_metas, TAG_SHARE_COMMON);
					checkbox.setTag(R.id.view_metas, TAG_SHARE_COMMON);
				} else { 
					text.setText((getString(R.string.manage_networks_share_likes)));
					convertView.setTag(R.id.view_metas, TAG_SHARE_LIKES);
					checkbox.setTag(R.id.view_metas, TAG_SHARE_LIKES);
				}
				if (state == 0) {
					checkbox.setChecked(PreferencesHelper.getShareLikesFacebook(context));
				} else if (state == 2) {
					checkbox.setChecked(PreferencesHelper.getShareLikesTwitter(context));
				} else if (state == 4) {
					checkbox.setChecked(PreferencesHelper.getShareLikesInstagram(context));
				} else if (state == 3) {
					checkbox.setChecked(PreferencesHelper.getShareUni(context));
				} 
				break;
			case 1:
				text.setText(getString(R.string.manage_networks_share_listings));
				convertView.setTag(R.id.view_metas, TAG_SHARE_LISTINGS);
				checkbox.setTag(R.id.view_metas, TAG_SHARE_LISTINGS);

				if (state == 0) {
					checkbox.setChecked(PreferencesHelper.getShareListingsFacebook(context));
				} else if (state == 2) {
					checkbox.setChecked(PreferencesHelper.getShareListingsTwitter(context));
				} else if (state == 4) {
					checkbox.setChecked(PreferencesHelper.getShareListingsInstagram(context));
				} 
				break;
			case 2:
				// Row 2 exists only when getCount returned 3, which is the Twitter case.
				if(showAdditionalLine){
					text.setText(getString(R.string.manage_networks_follow) + " @" + getString(R.string.app_name));
					convertView.setTag(R.id.view_metas, TAG_FOLLOW_OBVAFEN);
					checkbox.setTag(R.id.view_metas, TAG_FOLLOW_OBVAFEN);
					checkbox.setChecked(PreferencesHelper.getFollowObvafenTwitter(context));
				}
				break;
			}

			// A new listener on each bind reads the tag when it fires, so a recycled view saves
			// under its current row's tag.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					saveSettings((Integer) checkbox.getTag(R.id.view_metas), isChecked);
				}
			});

			return convertView;
		}
	}
}
