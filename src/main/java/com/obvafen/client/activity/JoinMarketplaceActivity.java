/*
 * Runs a multi-step screen where the user picks a marketplace (school) from a server list,
 * verifies membership with a code, asks for a school that is missing, and shares the joined
 * school. A single State value decides which panel is visible and which menu (Next or Done) is
 * built. Next, Done and Back move between states, and each show or hide helper resets the panels
 * through hideViews before showing its own. Network calls go through WebService with callbacks
 * that drive the loading, data and error views of the LoadingInterface methods at the end of the
 * class. The inner adapter adds one extra last row for requesting a new school and holds the
 * selected marketplace ID that verification and sharing read.
 */
package com.obvafen.client.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.fragment.dialog.ShareGenericPopupDialog;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.LoadingInterface;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

import java.util.Arrays;
import java.util.List;

public class JoinMarketplaceActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, View.OnClickListener
		, ShareGenericPopupDialog.ShareGenericPopupDialogListener, LoadingInterface {

	protected static final int INTENT_ACTION_JOIN_SCHOOL = 1002;
	/**
	 * Intent extra keys read in onCreate; when the boolean extra is true, the screen goes straight
	 * to the share panel once the list has loaded.
	 */
	private static final String KEY_HAS_UNIVERSITY = "has_university";
	private static final String KEY_UNIVERSITY_NAME = "university_name";

	/**
	 * One value per visible panel; the first three get the Next menu and the last three get the
	 * Done menu in onCreateOptionsMenu.
	 */
	private enum State {
		schoolSelect, schoolVerification, requestSchoolInputs, requestSchoolDone, schoolVerificationComplete, shareSchool
	}

	/**
	 * Current step, read by the menu, Next/Done and Back handlers; it starts at school selection,
	 * so Back from there leaves the activity.
	 */
	private State state = State.schoolSelect;
	private VizaarApplication application;
	private WebService webservice;

	private View schoolVerificationContainer;
	private View schoolSelectContainer;
	private View schoolVerificationCompleteContainer;
	private View requestSchoolContainer;
	private View shareSchoolContainer;

	private View requestSchoolInputsContainer;
	private View requestSchoolDoneContainer;
	private ListView list;

	private View loadingIndicator;
	private View dataContainer;
	private View errorContainer;
	private TextView errorMessage;
	private View errorRetryButton;

	/**
	 * True once Next has moved from selection to verification; Back from the welcome panel returns
	 * to verification only while this is set.
	 */
	private boolean verification;
	/**
	 * Set by the adapter's radio button listener when a school is checked, letting Next pass even
	 * when the ListView reports no checked position.
	 */
	private boolean checked;

	// ============================ TOOL TIPS ===================================
	private ToolTipView toolTip;
	private Handler toolTipHandler;
	private Runnable toolTipTask;
	private ToolTipRelativeLayout tooltipContainer;

	private TextView selectSchool;

    // =======  REQUEST_SCHOOL =============== //

	private TextView requestUni2;
	/**
	 * School name typed into the request form; used for the share title and email subject when no
	 * list entry is selected.
	 */
	private String enteredSchoolName;
	private TextView shareTitle;

    // ====== Marketplace ================ //
	private MarketPlacesManager  marketPlacesManager;

	// ====== others UI ============= //
	private EditText verifySchoolReferrer;
	private EditText requestSchoolName;
	private EditText requestSchoolEmail;
	private TextView verificationText;

	// is true when there is no school selected on the list of marketplaces
	private boolean noSelectedSchool;

	// marketplace came from the parent activity
	private boolean hasUniversity;
	// name of the university that came from the parent activity
	private String universityName;

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume and pause lifecycle to the Adjust SDK so it can track the session.
		Adjust.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}


	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_join_marketplace);
	    setTitle(getString(R.string.join_marketplace_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		application = (VizaarApplication) getApplication();

	    webservice = WebService.getInstance(getApplicationContext());

		// Reads the optional extras; without them hasUniversity stays false and universityName
		// stays null.
		if(getIntent() != null) {
			hasUniversity = getIntent().getBooleanExtra(KEY_HAS_UNIVERSITY, false);
			universityName = getIntent().getStringExtra(KEY_UNIVERSITY_NAME);
		}

	    list = (ListView) findViewById(R.id.list);
	    list.setOnItemClickListener (this);
	    // Single choice mode lets getCheckedItemPosition report the tapped row, which the Next
	    // handler checks.
	    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	    schoolSelectContainer = findViewById(R.id.select_school_container);
	    schoolVerificationContainer = findViewById (R.id.school_verification_container);
	    requestSchoolContainer = findViewById (R.id.request_school_container);
	    schoolVerificationCompleteContainer = findViewById (R.id.welcome_container);
	    requestSchoolInputsContainer = findViewById (R.id.request_school_input_container);
	    requestSchoolDoneContainer = findViewById(R.id.request_school_done_container);
	    shareSchoolContainer = findViewById (R.id.share_container);

	    selectSchool = (TextView) findViewById (R.id.select_school_text);

	    tooltipContainer = (ToolTipRelativeLayout) findViewById (R.id.tooltiplayout);

	    requestUni2 = (TextView) findViewById(R.id.request_uni_text_second);

	    verifySchoolReferrer = (EditText) findViewById (R.id.verify_school_referrer_input);

	    requestSchoolName = (EditText) findViewById (R.id.request_school_name_input);
	    requestSchoolEmail = (EditText) findViewById (R.id.request_school_email_input);

		verificationText = (TextView) findViewById(R.id.verification_text);

		shareTitle = (TextView) findViewById(R.id.join_marketplace_share_title_text);

		// The three share buttons and the invite button all route to onClick, which tells them
		// apart by view ID.
		findViewById(R.id.share_marketplace_fb).setOnClickListener(this);
		findViewById(R.id.share_marketplace_tw).setOnClickListener(this);
		findViewById(R.id.share_marketplace_em).setOnClickListener(this);
		findViewById(R.id.invite_button).setOnClickListener(this);

		// set screen title using the university name that came from parent activity
		if(hasUniversity){
			shareTitle.setText(String.format(getString(R.string.join_marketplace_share_title), universityName));
		}

		// The list is fetched only after every view is looked up, because the result callback
		// fills the list and may switch panels.
		loadData();
	}

	@Override
	public void onStart () {

		super.onStart();

		// Reports the screen start and stop to Google Analytics and sends a screen event through
		// AppEventManager.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_join_marketplace);

	}

	@Override
	public void onStop () {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Input steps get the Next menu and finished steps get the Done menu; the menu is rebuilt
		// after each state change through supportInvalidateOptionsMenu.
		if (state == State.schoolSelect || state == State.schoolVerification || state == State.requestSchoolInputs) {

			inflater.inflate(R.menu.join_marketplace_menu, menu);

		} else if (state == State.requestSchoolDone || state == State.schoolVerificationComplete || state == State.shareSchool) {

			inflater.inflate(R.menu.join_marketplace_menu_done, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean returnValue = false;

		// Requests a menu rebuild so the Next or Done item matches the state set below.
		supportInvalidateOptionsMenu();

		if (id == R.id.item_next) { // Next Button Clicked

			switch(state) {
				case schoolSelect:

					// Select School
					if ((list.getCheckedItemPosition() >= 0 && list.getCheckedItemPosition() < list.getCount() - 1) || checked) {
						state = State.schoolVerification;
						verification = true;
						showSchoolVerification();
					} else {
						showToolTip(getString(R.string.settings_please_select_school), selectSchool);
					}

					break;

				case schoolVerification:

					// Verify School
					verifySchoolStudent();

					break;

				case requestSchoolInputs:
					// Request individual School
					requestSchool(false);

					break;

				default:
					break;
			}

		} else if (id == R.id.item_done) { // Done button clicked

			switch(state) {

				// Each Done state resets to school selection and closes the activity.
				case requestSchoolDone:
					state = State.schoolSelect;
					finish();
					break;

				case schoolVerificationComplete:
					state = State.schoolSelect;
					finish();
					break;

				case shareSchool:
					state = State.schoolSelect;
					finish();
					break;

				default:
					break;
			}

		} else if(item.getItemId() == android.R.id.home) { // back button clicked

			onBackPressed();

		} else {
			returnValue = true;
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {

		// Back walks one step back through the panels; only on the selection panel does it fall
		// through to the default behaviour and leave.
		if (state != State.schoolSelect) {

			supportInvalidateOptionsMenu();

			switch(state) {

				case schoolVerification:
					state = State.schoolSelect;
					hideViews();
					verification = false;
					schoolSelectContainer.setVisibility(View.VISIBLE);
					break;

				case requestSchoolInputs:
					hideViews();
					schoolSelectContainer.setVisibility(View.VISIBLE);
					state = State.schoolSelect;
					break;

				case requestSchoolDone:
					// showRequestSchool sets the state back to requestSchoolInputs and shows the
					// form again with its typed values.
					showRequestSchool();
					break;

				case schoolVerificationComplete:

					// If verification was never reached this way, Back on the welcome panel does
					// nothing.
					if (verification) {
						state = State.schoolVerification;
						showSchoolVerification();
					}

					break;

				case shareSchool:

					// When the screen was opened straight into sharing there is no earlier welcome
					// panel, so Back stays on the share panel.
					if(!hasUniversity) {
						showWelcomeScreen();
					}

					break;

				default:
					break;
			}

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the data, shows the loading indicator and fetches the marketplaces for the user's
	 * country; failures go to setLoadingError, whose retry calls this method again.
	 */
	private void loadData() {

		showData(false);
		setLoading(true);

		String country = Utils.getUserCountry(this);

		webservice.getMarketplaces(country, new ActivityDataRequestCallback<List<Marketplace>>(this, this) {

			@Override
			public void onRetryClicked() {
				loadData();
			}

			@Override
			public void onHandledWebServiceResult(List<Marketplace> result) {
				JoinMarketplaceActivity.this.setLoading(false);
				setData(result);
			}
		});
	}

    /**
     * A null list sets no adapter but still shows the data container. If MarketPlacesManager
     * already has marketplaces, the connected one is checked in the new adapter.
     */
    private void setData(List<Marketplace> marketplaceList) {

	    if (marketplaceList != null) {
		    MarketplaceAdapter adapter = new MarketplaceAdapter(marketplaceList);
		    list.setAdapter(adapter);

		    if (marketPlacesManager.getInstance(this).hasMarketplaces()) {
			    adapter.checkItem(marketPlacesManager.getInstance(getApplicationContext()).getConnectedMarketplace().getMarketplaceID());
		    }
	    }

		showData(true);

		// fake the click on the invite friends button, so the flow can get to the share part
	    if(hasUniversity) {
		    showShareScreen();
	    }
	}

	/**
	 * Tapping the last row opens the request form; any other row becomes the selection and fills
	 * the verification and share texts with that school's title.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

		MarketplaceAdapter adapter = (MarketplaceAdapter) adapterView.getAdapter();

		if (pos == adapter.getCount() - 1) {
			showRequestSchool();
		} else {
			Marketplace item = adapter.getItem(pos);
			verificationText.setText(String.format(getString(R.string.join_marketplace_verify_text), item.getLocalizedTitle()));
			shareTitle.setText(String.format(getString(R.string.join_marketplace_share_title), item.getLocalizedTitle()));
			adapter.checkItem(item.getMarketplaceID());
			AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_selected_school, this));
		}

	}

	/**
	 * Only hides other panels and shows verification; callers set the state themselves.
	 */
	private void showSchoolVerification() {

	    hideViews();

	    schoolVerificationContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the request panel to its input form: inputs and the second text visible, done panel
	 * hidden.
	 */
	private void showRequestSchool() {

		hideViews();
		state = State.requestSchoolInputs;
		requestSchoolContainer.setVisibility(View.VISIBLE);
		requestSchoolInputsContainer.setVisibility(View.VISIBLE);
		requestUni2.setVisibility(View.VISIBLE);
		requestSchoolDoneContainer.setVisibility(View.GONE);

	}

	/**
	 * Sets the welcome state and rebuilds the menu so Done appears.
	 */
	private void showWelcomeScreen() {

		hideViews();

		state = State.schoolVerificationComplete;
		supportInvalidateOptionsMenu();
		schoolVerificationCompleteContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows the share panel and decides whose name goes into the share title and email subject.
	 */
	private void showShareScreen() {

		hideViews();
		shareSchoolContainer.setVisibility(View.VISIBLE);

		state = State.shareSchool;

		supportInvalidateOptionsMenu();

		String school = null;

		// getSelected is read through a cast of the list adapter; any exception here, such as no
		// adapter yet, leaves school as null.
		try {
			school = ((MarketplaceAdapter) list.getAdapter()).getSelected();
		}catch (Exception e){
			e.printStackTrace();
		}

		// With no selected ID, sharing falls back to the typed request name, and noSelectedSchool
		// tells onClick to use that name for the email subject.
		if(school == null || school.equals("")){
			noSelectedSchool = true;
			shareTitle.setText(String.format(getString(R.string.join_marketplace_share_title), enteredSchoolName));
		}else {
			noSelectedSchool = false;
		}
	}

	/**
	 * Hides the five top-level panels; the request panel's inner input and done panels are set by
	 * the callers.
	 */
	private void hideViews(){
		schoolVerificationCompleteContainer.setVisibility(View.GONE);
		schoolSelectContainer.setVisibility(View.GONE);
		schoolVerificationContainer.setVisibility(View.GONE);
		requestSchoolContainer.setVisibility(View.GONE);
		shareSchoolContainer.setVisibility(View.GONE);
	}

	/**
	 * Shows one tooltip at a time under the given view, coloured red, and removes it after 3000
	 * ms.
	 */
	private void showToolTip(String msg, View view) {

		// Cancels the pending removal and drops the current tooltip, so a quick second call does
		// not leave two tooltips or remove the new one early.
		if (toolTipHandler != null) {
			toolTipHandler.removeCallbacks(toolTipTask);
		}

		if (toolTip != null) {
			toolTip.remove();
		}

		View toolTipMsgView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tool_tip_msg_view, null);
		TextView toolTipMsg = (TextView) toolTipMsgView.findViewById(R.id.text);
		toolTipMsg.setText(msg);

		toolTip = tooltipContainer.showToolTipForView(new ToolTip().withText(msg)
				.withColor(Color.RED)
				.withShadow(true)
				.withForceShowBelow(true)
				.withContentView(toolTipMsgView), view);

		toolTipHandler = new Handler();

		toolTipTask = new Runnable () {

			@Override
			public void run() {
				// Reads the field when it runs, so it removes whichever tooltip is current at that
				// moment.
				toolTip.remove();
			}
		};

		toolTipHandler.postDelayed (toolTipTask, 3000);

	}

	@Override
	public void onClick(View v) {

		// Facebook and Twitter share through a dialog, which gets a network code ("FB" or "TW")
		// and the prepared text, and calls back onShare.
		if (v.getId() == R.id.share_marketplace_fb || v.getId() == R.id.share_marketplace_tw) {

			Bundle bundle = new Bundle();

			bundle.putString("bundle_key_social_network", v.getId() == R.id.share_marketplace_fb ? "FB" : "TW");
			bundle.putString("bundle_key_share_text",
					generateShareText(v.getId() == R.id.share_marketplace_fb ? "FB" : "TW"));

			ShareGenericPopupDialog dialog = new ShareGenericPopupDialog();
			dialog.setArguments(bundle);
			dialog.setListener(this);
			dialog.show(getSupportFragmentManager(), ShareGenericPopupDialog.TAG);

		} else if (v.getId() == R.id.share_marketplace_em) {

			String body = new String();
			body = generateShareText("EM");
            String subject = "";
			// The subject uses the typed request name when nothing was selected, otherwise the
			// selected marketplace's title.
			if (noSelectedSchool) {
				subject = String.format(getString(R.string.join_marketplace_share_em_body), enteredSchoolName);
			} else {
				Marketplace marketplace = ((MarketplaceAdapter) list.getAdapter()).getSelectedMarketplace();
				subject = String.format(getString(R.string.join_marketplace_share_em_body), marketplace.getLocalizedTitle());
			}
            Utils.sendEmail(this, subject, body);
		} else if (v.getId() == R.id.invite_button) {
			showShareScreen();
		}

	}

	/**
	 * Builds share text for "FB", "TW" or "EM" from the connected marketplace and the user's name;
	 * any other code returns an empty string.
	 */
	private String generateShareText(String network) {

		String url = new String();
		String schoolName = new String();
		String shareText = new String();

		if (marketPlacesManager.getInstance(this).hasMarketplaces()) {


			Marketplace school = marketPlacesManager.getInstance(getApplicationContext()).getConnectedMarketplace();

			// A connected marketplace that is null, or missing user info, returns the empty text
			// before any formatting.
			if(school == null || !UserInfoManager.getInstance(this).hasUserInfo()) {
				return shareText;
			}

			url = school.getMarketplaceURL();
			schoolName = school.getLocalizedTitle();
		}

		// Null or the literal string "null" as the URL becomes empty, so the text never shows
		// "null".
		if (url == null || url.equals("null")) {
			url = "";
		}

		if (network.equals("FB")) {
			// The Facebook template takes the school name twice and then the username; the email
			// template takes name, URL and username.
			shareText = String.format(getString(R.string.join_marketplace_share_fb_text), schoolName, schoolName, UserInfoManager.getInstance(this).getUserProfile().getUser().getUsername());
		} else if (network.equals("TW")) {
			shareText = String.format(getString(R.string.join_marketplace_share_tw_text), schoolName, url);
		} else if (network.equals("EM")){
			shareText = String.format(getString(R.string.join_marketplace_share_em_text), schoolName, url, UserInfoManager.getInstance(this).getUserProfile().getUser().getUsername());
		}

		return shareText;
	}

	/**
	 * When isBackPressed is false, both fields must be non-empty; the first empty one gets a
	 * tooltip and nothing else happens.
	 */
	private void requestSchool(boolean isBackPressed) {

		if (!isBackPressed) {

			if (requestSchoolName.getText().toString().length() == 0) {
				showToolTip(getString(R.string.join_marketplace_request_school_empty_name), requestSchoolName);
				return;
			} else if (requestSchoolEmail.getText().toString().length() == 0) {
				showToolTip(getString(R.string.join_marketplace_request_school_empty_email), requestSchoolEmail);
				return;
			}
			enteredSchoolName = requestSchoolName.getText().toString();
			// The request is sent without waiting for its result; the done panel below is shown at
			// once, and only a failure with retry calls this again.
			webservice.createRequestForNewMarketplace(requestSchoolName.getText().toString(), requestSchoolEmail.getText().toString(), new ActivityDataRequestCallback<Void>(this, this) {

                @Override
                public void onRetryClicked() {
                    requestSchool(false);
                }

				@Override
				public void onHandledWebServiceResult(Void result) {
				}

			});

		}

		// Switches the request panel from its inputs to its done view and moves to the Done menu.
		requestSchoolContainer.setVisibility(View.VISIBLE);
		requestSchoolInputsContainer.setVisibility(View.GONE);
		requestSchoolDoneContainer.setVisibility(View.VISIBLE);
		requestUni2.setVisibility(View.GONE);

		state = State.requestSchoolDone;
		supportInvalidateOptionsMenu();
	}

	/**
	 * Sends the selected marketplace ID with the typed referrer code, showing the loading
	 * indicator until the callback answers.
	 */
	private void verifySchoolStudent() {

		showData(false);
		setLoading(true);

		AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_entered_school_code, this)) ;

		String marketplace = ((MarketplaceAdapter) list.getAdapter()).getSelected();

		webservice.joinMarketplace(marketplace, null, "", verifySchoolReferrer.getText().toString(), new ActivityDataRequestCallback<String>(this, this) {

                @Override
                public void onRetryClicked() {
                    verifySchoolStudent();
                }

                @Override
				public void onHandledWebServiceResult(String result) {

					String errorMsg = null;

					// "joined" shows the welcome panel and stores the marketplace as connected;
					// "ineligible", "pending" and any other answer each show a different toast and
					// stay on verification.
					if ("joined".equals(result)) {
						showWelcomeScreen();
						marketPlacesManager.getInstance(getApplicationContext()).addConnectedMarketplace(application, ((MarketplaceAdapter) list.getAdapter()).getSelectedMarketplace());

						AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_registered_for_uni, JoinMarketplaceActivity.this));

					} else if ("ineligible".equals(result)) {
						errorMsg = getString(R.string.join_marketplace_verify_wrong_code);
					} else if ("pending".equals(result)) {
						errorMsg = getString(R.string.join_marketplace_verify_wrong_email);
					} else {
						errorMsg = getString(R.string.remoting_error_undefined);
					}

					if (errorMsg != null) {
						Toast.makeText(JoinMarketplaceActivity.this, errorMsg, Toast.LENGTH_LONG).show();
					}

					// Runs for every answer, so the loading indicator always clears and the data
					// returns.
					JoinMarketplaceActivity.this.setLoading(false);
					showData(true);
				}
		});

	}

    /**
     * Called by the share dialog; sends the text with the selected marketplace URL (or null) for
     * the one network and shows the done toast at once, without waiting for the result.
     */
    @Override
    public void onShare(String network, String text) {

		Marketplace place = ((MarketplaceAdapter) list.getAdapter()).getSelectedMarketplace();

	    AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_shared_uni, this));

        webservice.shareGeneric(text, place == null ? null : place.getMarketplaceURL(), null, Arrays.asList(new String[]{network}), new DataRequestCallback<Void>() {

            @Override
            public void onWebServiceResult(Void result) {

            }

            @Override
            public void onWebServiceException(Exception e) {

            }
        });

	    Toast.makeText(this, getString(R.string.join_marketplace_share_done_msg), Toast.LENGTH_SHORT).show();
    }

	/**
	 * Lists marketplaces plus one extra trailing row that shows the request-school entry instead
	 * of a school; the selection is kept as a marketplace ID, not a position.
	 */
	private class MarketplaceAdapter extends ArrayAdapter<Marketplace> implements CompoundButton.OnCheckedChangeListener {

		private String selectedSchool;

		public MarketplaceAdapter(List<Marketplace> marketplaceList) {

			super(getApplicationContext(), R.layout.item_join_marketplace, marketplaceList);
		}

		/**
		 * Stores the ID and redraws so only the matching row's radio button is checked.
		 */
		public void checkItem(String school) {

			selectedSchool = school;
			notifyDataSetChanged();

		}

		public String getSelected() {

			return selectedSchool;
		}

		public Marketplace getSelectedMarketplace() {

			// the last row is the "request school" entry and holds no marketplace
			for(int i = 0; i < getCount() - 1; i++) {
				if (getItem(i).getMarketplaceID().equals(selectedSchool)) {
					return getItem(i);
				}
			}

			return null;
		}

        /**
         * School rows bind title and radio button; the last row only switches its containers, so
         * recycled views always get both visibilities set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_join_marketplace, null);
            }

	        if (position < getCount() - 1) {

		        Marketplace item = getItem(position);

		        TextView title = (TextView) convertView.findViewById(R.id.title);
		        title.setText(item.getLocalizedTitle());

		        RadioButton select = (RadioButton) convertView.findViewById(R.id.radio);
		        select.setTag(R.id.view_metas, item);
		        // The listener is removed before setChecked so rebinding a recycled row does not
		        // fire onCheckedChanged and change the selection.
		        select.setOnCheckedChangeListener (null);
		        select.setChecked(selectedSchool != null && selectedSchool.equals(item.getMarketplaceID()));
		        select.setOnCheckedChangeListener (this);

	        }

			final View schoolContainer = convertView.findViewById(R.id.school_container);
			final View requestSchoolContainer = convertView.findViewById(R.id.request_school_container);

			schoolContainer.setVisibility((position == getCount() - 1) ? View.GONE : View.VISIBLE);
			requestSchoolContainer.setVisibility((position == getCount() - 1) ?  View.VISIBLE : View.GONE);

            return convertView;
        }

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {
			Marketplace item = (Marketplace) btn.getTag(R.id.view_metas);

			if (checked) {
				selectedSchool = item.getMarketplaceID();
				verificationText.setText(String.format(getString(R.string.join_marketplace_verify_text), item.getLocalizedTitle()));
				shareTitle.setText(String.format(getString(R.string.join_marketplace_share_title), item.getLocalizedTitle()));
				JoinMarketplaceActivity.this.checked = true;
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One more than the marketplaces, for the request-school row.
			return super.getCount() + 1;
		}
	}

	/**
	 * Showing data also hides the loading indicator; each view is null-checked because the layout
	 * may not contain it.
	 */
	private void showData(boolean show) {

		ensureViewsCreated();

		if(show) setLoading(false);

		if(dataContainer != null) {
			dataContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Looks the loading, data and error views up lazily on first use, and again while the loading
	 * or data view is still missing.
	 */
	private void ensureViewsCreated() {

		if(loadingIndicator == null || dataContainer == null) {

			loadingIndicator = findViewById(R.id.loading_indicator);
			dataContainer = findViewById(R.id.data);
			errorContainer = findViewById(R.id.error_container);
			errorMessage = (TextView) findViewById(R.id.error_text);
			errorRetryButton = findViewById(R.id.error_retry_button);
		}

	}

	@Override
	public void setLoading(boolean loading) {

		ensureViewsCreated();

		if(loadingIndicator != null) {
			loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
		}

		// Starting a new load clears any error left from the last failed request.
		if(loading) {
			hideError();
		}
	}

	private void hideError() {
		ensureViewsCreated();
		if(errorContainer != null) {
			errorContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isLoading() {
		return loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setLoadingMessage(String message) {

	}

	/**
	 * Hides loading and data, shows the message, and points the retry button at the given
	 * listener.
	 */
	@Override
	public void setLoadingError(String message, final View.OnClickListener retryListener) {

		setLoading(false);
		showData(false);

		showError(message);

		if(errorRetryButton != null) {
			errorRetryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					retryListener.onClick(v);
				}
			});
		}

	}

	@Override
	public void setLoadingError(View.OnClickListener retryListener) {

	}

	/**
	 * Shows the error container with the given text after hiding the loading indicator.
	 */
	private void showError(String error) {
		ensureViewsCreated();
		setLoading(false);
		if(errorContainer != null) {
			errorContainer.setVisibility(View.VISIBLE);
			errorMessage.setText(error);
		}
	}

	@Override
	public void setShowContent(boolean showContent) {

	}

	@Override
	public boolean getShowContent() {
		return false;
	}
}
