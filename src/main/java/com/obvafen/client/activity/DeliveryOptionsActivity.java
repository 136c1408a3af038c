/*
 * Lets the user set a meet-up location and a shipping cost, and hands both back to the calling
 * screen as an activity result. onCreate reads any location, currency and shipping-cost extras,
 * then shows the location as address text. That text comes from an async lookup of a passed
 * location, or from the LocationProvider listener when no location is passed, and is later
 * replaced by the place picked in MapActivity. Pressing Up runs verifyOptions, which parses the
 * cost field into the cost field. Only if that succeeds does returnResult send the location (when
 * meet-up is checked) and the cost.
 */
package com.obvafen.client.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.Location;
import com.obvafen.client.tool.BankUtils;
import com.obvafen.client.tool.InputFilterMinMax;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvavo.common.location.LocationProvider;

import java.math.BigDecimal;

public class DeliveryOptionsActivity extends AbstractLoadingActivity implements View.OnClickListener, TextWatcher,
LocationProvider.AddressChangeListener {
	
	public static final int REQUEST_CODE_DELIVERY_METHOD = 12030;
	public static final String BUNDLE_KEY_LOCATION = "location";
	public static final String BUNDLE_KEY_CURRENCY = "currency";
	/**
	 * On input this extra is read as a String; in the result it is put as the BigDecimal held in
	 * cost.
	 */
	public static final String BUNDLE_KEY_SHIPPING_COST = "shipping_cost";
	public static final String BUNDLE_KEY_HAS_SHIPPING = "has_shipping";
	
	private Location location;
	private String currency;
	/**
	 * Seeded from the shipping-cost extra and overwritten by verifyOptions with the parsed field
	 * text; stays null when neither has happened.
	 */
	private BigDecimal cost;
	
	private static final int REQUEST_CODE_MAP = 15;
	/**
	 * Last address returned by the map picker, kept only to label the chosen spot.
	 */
	private Address address;

	private CheckedTextView checkMeetup;
	private EditText shippingCost;
	private TextView shippingCostCurrencyText;
	private View locationContainer, shippingLearnMore, locationLoadingIndicator;
	private TextView locationText, shippingInfoText;
	/**
	 * obtainLocation registers for address updates only while this is false. It starts false, is
	 * set true on registering and set false again by onAddressChanged.
	 */
	private boolean addressRequested = false;

	/**
	 * A null args bundle yields an intent with no extras, which makes onCreate look up a location
	 * through the provider.
	 */
	public static Intent buildIntent(Context caller, Bundle args) {
		Intent intent = new Intent(caller, DeliveryOptionsActivity.class);
		if (args!= null) {
			intent.putExtras(args);
		}
		return intent;
	}

	@Override
	public void onStart() {
		super.onStart();
		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_delivery_options);
	}

	@Override
	protected void onDestroy() {
		// Unregisters so the location provider stops calling onAddressChanged on this activity
		// once it is destroyed.
		getLocationProvider().removeAddressChangeListener(this);
		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_delivery_options);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.delivery_options);
		if (getIntent() != null) {
			location = (Location) getIntent().getSerializableExtra(BUNDLE_KEY_LOCATION);
			currency = getIntent().getStringExtra(BUNDLE_KEY_CURRENCY);
			if (getIntent().hasExtra(BUNDLE_KEY_SHIPPING_COST)) {
				// The extra must be a decimal string such as "12.50", since it goes straight into
				// the BigDecimal constructor.
				cost = new BigDecimal(getIntent().getStringExtra(BUNDLE_KEY_SHIPPING_COST));
			}
		}
		checkMeetup = (CheckedTextView) findViewById(R.id.ctv_meetup);
		checkMeetup.setOnClickListener(checkBoxesClickListener);
		locationContainer = findViewById(R.id.delivery_options_container);
		shippingLearnMore = findViewById(R.id.shipping_info_learn_more);
		shippingLearnMore.setOnClickListener(this);
		locationContainer.setOnClickListener(this);
		locationText = (TextView) findViewById(R.id.item_location);
		locationLoadingIndicator = findViewById(R.id.location_indicator);
		shippingInfoText = (TextView) findViewById(R.id.shipping_info);
		shippingCostCurrencyText = (TextView) findViewById(R.id.shipping_cost_currency);
		
		//shipping cost
		shippingCost= (EditText) findViewById(R.id.shipping_cost);
			// InputFilterMinMax is given the bounds 0 and 9,999,999.
			shippingCost.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(9999999))});
			if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_SHIPPING_COST)) {
				// The watcher is attached only after this point, so prefilling the cost does not
				// fire the shipping-cost analytics event.
				shippingCost.setText(cost + "");
			}
			shippingCost.addTextChangedListener(this);
		// Uses the passed currency as the hint; without one it falls back to the user's currency
		// symbol.
		shippingCostCurrencyText.setHint(currency != null ? currency
				: Utils.getUserCurrency(this, Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL));
		
		//meet up location
		if (location == null) {
			obtainLocation();
		} else {
			// Calling the click listener directly toggles the meet-up check, shows or hides the
			// location container and logs the meet-up event, just as a tap would.
			checkBoxesClickListener.onClick(checkMeetup);
			// Resolves the passed location to an address off the UI flow; the callback only fills
			// the label when the address is non-null.
			Utils.getAddressAsync(location, this, new com.obvafen.client.tool.Callback<Address>() {

				@Override
				public void onResult(Address result) {
					updateItemAddress(result);
				}
			});
		}
		
		//info
		String country = Utils.getUserCountry(this);
		// The info text names a bank account when BankUtils supports the user's country, and a
		// PayPal account otherwise.
		shippingInfoText.setText(String.format(getString(R.string.delivery_options_shipping_cost_info), getString(BankUtils.isSupportedCountry(country) ? R.string.delivery_options_account_bank : R.string.delivery_options_account_paypal)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves the screen only when verifyOptions passes; on failure a toast is shown and the
		// user stays. The method returns false in every case.
		if (item.getItemId() == android.R.id.home) {

			if (verifyOptions()) {
				returnResult();

			}

		}
		return false;
	}

	/**
	 * Toggles whichever Checkable was clicked, but only the meet-up view also switches the
	 * location container's visibility and logs an enabled or disabled event.
	 */
	private View.OnClickListener checkBoxesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((Checkable) v).toggle();
			if (v.getId()== R.id.ctv_meetup) {
				locationContainer.setVisibility(((Checkable) v).isChecked() ? View.VISIBLE : View.GONE);
				AppEventManager.getInstance().createEvent(((Checkable) v).isChecked() ? R.string.analytics_event_enabled_meet_up : R.string.analytics_event_disabled_meet_up,DeliveryOptionsActivity.this);
			}
				
		}
	};
	
	/**
	 * If the provider already has address information, a generic meet-up-spot label is shown
	 * instead of the address. Otherwise it registers for updates, and addressRequested keeps a
	 * repeat call from registering twice before onAddressChanged arrives.
	 */
	private void obtainLocation() {
		//just try to get the last known location
		if (getLocationProvider().getAddressInformation() != null) {
			locationText.setText(R.string.map_meet_up_spot);
		} else if (!addressRequested) {
			//looks like we can't get it, try again
			addressRequested = true;
			getLocationProvider().addAddressChangeListener(this);
		}
	}

	private void updateItemAddress(Address address) {
		if (address != null) {
			// Locality is preferred; a null or empty locality falls back to the admin area, so
			// locality null, admin area "Bavaria", code "DE" shows "Bavaria, DE".
			if (address.getLocality() != null && !address.getLocality().equals("")) {
				locationText.setText(address.getLocality()+", " +address.getCountryCode());
			} else {
				locationText.setText(address.getAdminArea()+", " +address.getCountryCode());
			}
			// The loading indicator is hidden only after a non-null address; a null result leaves
			// it visible.
			locationLoadingIndicator.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.delivery_options_container) {
			// Opens the map only when Play Services reports SUCCESS; otherwise it shows the
			// platform's error dialog, or a generic error if no dialog can be built.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(DeliveryOptionsActivity.this);
			if (resultCode != ConnectionResult.SUCCESS) {
				Dialog d = GooglePlayServicesUtil.getErrorDialog(resultCode,
						DeliveryOptionsActivity.this, 69);
				if (d != null) {
					d.show();
				}else {
					showError(getString(R.string.error_google_play_not_connected), true, null);
				}
			} else {
				Intent intent = new Intent(this, MapActivity.class);
				// Passes the current location, when there is one, so the map can start from it.
				if (location != null) {
					intent.putExtra(BUNDLE_KEY_LOCATION, location);
				}
				startActivityForResult(intent, REQUEST_CODE_MAP);
			}
		} else if (v.getId() == R.id.shipping_info_learn_more) {
			HelpScreenActivity.showHelpScreen(this, "selling");
		}
	}
	
	private void returnResult() {
		Intent intent = new Intent();
		// The location is dropped when meet-up is unchecked, even if one was picked.
		intent.putExtra(BUNDLE_KEY_LOCATION, checkMeetup.isChecked() ? location : null);
		intent.putExtra(BUNDLE_KEY_SHIPPING_COST, cost);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 
	 * 1) check meetUp option to have a location 2) check price not to be empty
	 * 
	 * @return true if all field are fulfilled correctly
	 */
	private boolean verifyOptions() {
		// The checks run in order: first a meet-up with no location, then an empty cost field,
		// which shows the free-shipping message and fails. Only after that is the text parsed, and
		// a NumberFormatException also returns false, with no message.
		if (checkMeetup.isChecked() && location == null) {
			Utils.showToast(this, R.string.sell_toast_location_missing);
		} else if (shippingCost.getText().length() == 0) {
			Toast.makeText(this, R.string.free_shipping_msg, Toast.LENGTH_LONG).show();
		} else {
			try {
				cost = new BigDecimal(shippingCost.getText().toString());
				return true;
			} catch (NumberFormatException nfe) {
			}
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The watcher removes itself after the first change, so the set-shipping-cost event is
		// logged at most once per activity instance.
		AppEventManager.getInstance().createEvent(R.string.analytics_event_set_shipping_cost, this);
		shippingCost.removeTextChangedListener(this);
	}

	@Override
	public void onAddressChanged(Address address) {
		// Clears the flag so a later obtainLocation call may register again.
		addressRequested = false;
		updateItemAddress(address);
	}

	@Override
	public void onCannotFindLocation() {
		showError(getString(R.string.list_item_location_error), true, new ConfirmationDialog.ConfirmationDialogListener() {
			public void onConfirm(int requestCode) {
				// The retry keeps the existing listener registration and asks the provider for one
				// more location fix.
				getLocationProvider().forceSingleLocationUpdate();
			}

			public void onCancel(int requestCode) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful map result with data is handled; it replaces location, relabels the
		// address and logs the set-meet-up event.
		if (requestCode == REQUEST_CODE_MAP && resultCode == RESULT_OK && data != null) {
			location = (Location) data.getSerializableExtra(BUNDLE_KEY_LOCATION);
			address = data.getParcelableExtra("address");
			updateItemAddress(address);
			AppEventManager.getInstance().createEvent(R.string.analytics_event_set_meet_up,
					this);
		}
	}
	
	

}
