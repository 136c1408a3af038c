/*
 * Sell-flow page where the seller picks meet-up, shipping or both, sets a meet-up place and a
 * shipping cost, and keeps the results in the host activity's shared Bundle. onViewCreated wires
 * the views, and onResume rebuilds state from the Bundle and the user profile. onPause saves the
 * cost and clears the local location and address so the next onResume reads them again. Code that
 * needs a box ticked calls checkBoxesClickListener directly so the section visibility and Bundle
 * flags change too. Map results and geocoding callbacks feed updateItemAddress, and canGoNext
 * validates the choices and writes the final values.
 */
package com.obvafen.client.fragment.sell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.MapActivity;
import com.obvafen.client.activity.sell.SellItemDetailsActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.model.Location;
import com.obvafen.client.tool.BankUtils;
import com.obvafen.client.tool.Callback;
import com.obvafen.client.tool.InputFilterMinMax;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvavo.common.location.ExtendedAddress;
import com.zenvavo.common.location.LocationProvider;

import java.math.BigDecimal;

public class DeliveryOptionsSelectFragment extends AbstractFragment implements View.OnClickListener, TextWatcher,
        LocationProvider.AddressChangeListener, SellItemDetailsActivity.NextPageListener {

    public static final int REQUEST_CODE_DELIVERY_METHOD = 12030;
    /**
     * This code is matched in onActivityResult to pick up the place chosen on MapActivity.
     */
    public static final int REQUEST_CODE_MAP = 0x0f;

    private CheckedTextView checkMeetup;
    private CheckedTextView checkShipping;
    private View shippingLearnMore;
    private View locationContainer;
    private View shippingContainer;
    private TextView locationText;
    private View locationLoadingIndicator;
    private TextView shippingInfoText;
    private EditText shippingCost;
    private TextView shippingCostCurrencyText;
    /**
     * Set from the Bundle, the user profile or the map result, and cleared in onPause.
     */
    private Location location;
    private Address address;
    private boolean hasShipping;
    /**
     * Guards obtainLocation against registering the address listener twice; onAddressChanged sets
     * it back to false.
     */
    private boolean addressRequested = true;
    /**
     * Keeps the last successfully parsed shipping cost. Starting at zero gives onPause and
     * canGoNext a value whenever the field text does not parse.
     */
    private BigDecimal cost = BigDecimal.ZERO;
    private String currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBarTitle = getString(R.string.item_delivery_options_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle data = ((SellItemDetailsActivity) getActivity()).getData();

        // The key is read only when present; otherwise address keeps its current value, which is
        // null after onPause.
        if (data.containsKey("address"))
            address = data.getParcelable("address");

        // A stored location is kept only while "has_meet_up" is true; with meet-up off it becomes
        // null.
        if (data.containsKey("location"))
            location = data.getBoolean("has_meet_up") ? (Location) data.getSerializable("location") : null;

        hasShipping = data.getBoolean("has_shipping", false);


        if (location != null) {

            // Goes through the listener instead of setChecked so the location container appears
            // and the meet-up keys are written to the Bundle.
            if (!checkMeetup.isChecked())
                checkBoxesClickListener.onClick(checkMeetup);

            // The geocoded result only updates the label; the address field is left unchanged.
            Utils.getAddressAsync(location, getActivity(), new Callback<Address>() {
                @Override
                public void onResult(Address address) {
                    updateItemAddress(address);
                }
            });
        } else {
            // Meet-up is unticked only when neither the stored flag nor the default flag asks for
            // it. Unticking through the listener also stores has_meet_up false and clears location
            // and address in the Bundle.
            if (!data.getBoolean("has_meet_up", false) && !data.getBoolean("meet_up_checked_default", false))
            {
                if (checkMeetup.isChecked())
                {
                    checkBoxesClickListener.onClick(checkMeetup);
                }
            }
            // With no address, geocodes the profile's country and city as one query: country "DE"
            // and city "Berlin" give "DE: Berlin". The lookup is skipped when the city is null or
            // empty.
            if (address == null){
                String cityInfo = "";

                if (UserInfoManager.getInstance(getActivity()).hasProfile())
                    cityInfo = UserInfoManager.getInstance(getActivity()).getUserProfile().getCity();

                String countryInfo = "";

                if (UserInfoManager.getInstance(getActivity()).hasProfile())
                    countryInfo = UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().getCountry();


                if (!TextUtils.isEmpty(cityInfo)) {
                    Utils.getAddressLocationAsync(countryInfo + ": " + cityInfo, getActivity(), new Callback<Address>() {
                        @Override
                        public void onResult(Address address) {
                            // Stores the result in the field as well, so canGoNext accepts meet-up
                            // with this address.
                            DeliveryOptionsSelectFragment.this.address = address;
                            updateItemAddress(address);
                        }
                    });
                }
            }
            // Falls back to the profile's location, which lets canGoNext pass its "no place set"
            // check; it reaches the Bundle only when canGoNext writes it.
            if (UserInfoManager.getInstance(getActivity()).hasProfile() &&
                    UserInfoManager.getInstance(getActivity()).getUserProfile().hasUser() &&
                    null != UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().getLocation()) {
                location = UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().getLocation();
            }
        }

        // Restores shipping when a cost was saved with shipping on, or when shipping is ticked by
        // default. The box is only toggled when hasShipping is true.
        if ((data.containsKey("shipping_cost") && hasShipping) || data.getBoolean("shipping_checked_default", false))
        {
            if (!checkShipping.isChecked() && hasShipping)
            {
                checkBoxesClickListener.onClick(checkShipping);
            }
            // The listener toggle above writes "0" to the field, and this line then replaces it. A
            // stored "12.50" becomes cost 12.50 and the field shows "12.50"; without the key the
            // field is emptied. The stored string comes from cost.toString(), so it parses.
            cost = new BigDecimal(data.getString("shipping_cost", cost.toString()));
            shippingCost.setText("" + (data.containsKey("shipping_cost") ? cost : ""));
        }

        // setChecked skips the listener, so hasShipping and "has_shipping" keep whatever values
        // they already had. Saved shipping keeps its box.
        if (!data.getBoolean("shipping_checked_default", false) && !hasShipping) {
          checkShipping.setChecked(false);
          shippingContainer.setVisibility(View.GONE);
        }

        // Does nothing when address is null, so the loading indicator stays visible until a
        // callback delivers one.
        updateItemAddress(address);
    }

    @Override
    public void onDestroy() {
        // Removes the listener that obtainLocation may have registered.
        getLocationProvider().removeAddressChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Text that does not parse, such as an empty field, leaves cost unchanged.
        try {
            cost = new BigDecimal(shippingCost.getText().toString());
        } catch (NumberFormatException ex) {
            // keep the previous cost when the field holds no number
        }

        // Clearing these makes onResume rebuild them from the Bundle or the profile, so keys that
        // are absent leave them null. The cost is saved even when shipping is unticked.
        location = null;
        address = null;

        ((SellItemDetailsActivity) getActivity()).getData().putString("shipping_cost", cost.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        // A screen analytics event is sent each time the view is created.
        AppEventManager.getInstance().sendScreenEvent(getActivity(), R.string.screen_sell_item_delivery_options);

        return inflater.inflate(R.layout.fragment_delivery_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.item_delivery_options_title));

        checkMeetup = (CheckedTextView) view.findViewById(R.id.ctv_meetup);
        checkMeetup.setOnClickListener(checkBoxesClickListener);

        checkShipping = (CheckedTextView) view.findViewById(R.id.ctv_shipping);
        checkShipping.setOnClickListener(checkBoxesClickListener);

        locationContainer = view.findViewById(R.id.delivery_options_container);
        shippingLearnMore = view.findViewById(R.id.shipping_info_learn_more);
        shippingLearnMore.setOnClickListener(this);
        locationContainer.setOnClickListener(this);
        shippingContainer = view.findViewById(R.id.shipping_container);
        locationText = ((TextView) view.findViewById(R.id.item_location));
        locationLoadingIndicator = view.findViewById(R.id.location_indicator);
        shippingInfoText = (TextView) view.findViewById(R.id.shipping_info);
        shippingCostCurrencyText = ((TextView) view.findViewById(R.id.shipping_cost_currency));
        shippingCost = ((EditText) view.findViewById(R.id.shipping_cost));
        shippingCost.addTextChangedListener(this);
        // Passes 0 and 9999999 as the bounds to InputFilterMinMax.
        shippingCost.setFilters(new InputFilter[]{new InputFilterMinMax(BigDecimal.ZERO, new BigDecimal(9999999))});

        // The hint uses the currency field when it is set, and the user's currency symbol
        // otherwise.
        shippingCostCurrencyText.setHint(currency!=null ? currency : Utils.getUserCurrency(getActivity(), Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL));

        // Without a location, this asks the location provider. With one, it ticks meet-up through
        // the listener, which toggles and so expects the box to start unticked, then geocodes the
        // location for the label.
        if (location == null)
        {
            obtainLocation();
        }
        else
        {
            checkBoxesClickListener.onClick(checkMeetup);

            Utils.getAddressAsync(location, getActivity(), new Callback<Address>() {
                @Override
                public void onResult(Address address) {
                    updateItemAddress(address);
                }
            });
        }

        // The info text names a bank account for countries BankUtils supports, and PayPal for all
        // others.
        String country = Utils.getUserCountry(getActivity());

        shippingInfoText.setText(String.format(getString(R.string.delivery_options_shipping_cost_info),
                getString(BankUtils.isSupportedCountry(country) ?
                        R.string.delivery_options_account_bank :
                        R.string.delivery_options_account_paypal)));

    }

    private View.OnClickListener checkBoxesClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            ((Checkable) v).toggle();
            // Location and address go into the Bundle only while meet-up is ticked and are nulled
            // otherwise. "has_meet_up" is stored as a serialized Boolean, which getBoolean still
            // reads.
            if (v.getId() == R.id.ctv_meetup)
            {
                locationContainer.setVisibility(((Checkable) v).isChecked() ? View.VISIBLE : View.GONE);

                AppEventManager.getInstance().createEvent(((Checkable) v).isChecked() ?
                        R.string.analytics_event_enabled_meet_up :
                        R.string.analytics_event_disabled_meet_up, DeliveryOptionsSelectFragment.this.getActivity());

                ((SellItemDetailsActivity) getActivity()).getData().putSerializable("location", checkMeetup.isChecked() ? location : null);
                ((SellItemDetailsActivity) getActivity()).getData().putSerializable("has_meet_up", checkMeetup.isChecked());
                ((SellItemDetailsActivity) getActivity()).getData().putParcelable("address", checkMeetup.isChecked() ? address : null);
            }
            else if (v.getId() == R.id.ctv_shipping)
            {
                // hasShipping follows the box so onResume and the Bundle agree with what is on
                // screen.
                hasShipping = ((Checkable) v).isChecked();
                shippingContainer.setVisibility(hasShipping ? View.VISIBLE : View.GONE);
                ((SellItemDetailsActivity) getActivity()).getData().putSerializable("has_shipping", checkShipping.isChecked());
                AppEventManager.getInstance().createEvent(hasShipping ?
                        R.string.analytics_event_enabled_shipping :
                        R.string.analytics_event_disabled_shipping, getActivity());
                // Runs on every toggle, whether ticking or unticking, and discards any cost the
                // user typed.
                shippingCost.setText("0");
            }
        }
    };

    /**
     * If the provider already has address information, the label shows the generic meet-up text.
     * Otherwise the address listener is registered, but only when addressRequested is false.
     */
    private void obtainLocation() {
        if (getLocationProvider().getAddressInformation() != null) {
            locationText.setText(R.string.map_meet_up_spot);
        }
        else
        {
            if (!addressRequested) {
                addressRequested = true;
                getLocationProvider().addAddressChangeListener(this);
            }
        }
    }

    /**
     * A null address changes nothing. An ExtendedAddress with a known city shows only its
     * locality. A non-empty locality shows locality plus country code, so "Lyon" and "FR" give
     * "Lyon, FR". Otherwise the label uses the admin area plus country code.
     */
    private void updateItemAddress(Address address) {
        if (address != null) {

            if (address instanceof ExtendedAddress && ((ExtendedAddress) address).isKnownCity()) {
                locationText.setText(address.getLocality());
            }
            else if (address.getLocality() != null && !address.getLocality().equals("")) {

                // Without a profile this logs to Crashlytics and returns early, leaving the label
                // and loading indicator unchanged.
                if (!UserInfoManager.getInstance(getActivity()).hasProfile()) {
                    Crashlytics.logException(new AssertionError("Null Profile in DeliveryOptionsSelectFragment"));
                    return;
                }

                if (address.getLocality().equals(UserInfoManager.getInstance(getActivity()).getUserProfile().getCity()))
                    locationText.setText(UserInfoManager.getInstance(getActivity()).getUserProfile().getCity() + ", " + address.getCountryCode());
                else
                    locationText.setText(address.getLocality() + ", " + address.getCountryCode());
            } else {

                locationText.setText(address.getAdminArea() + ", " + address.getCountryCode());
            }
            locationLoadingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.delivery_options_container) {

            // MapActivity is only started when Play services report SUCCESS. Otherwise the
            // library's error dialog is shown, or a plain error when no dialog is available.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (resultCode != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        69);
                if (null != dialog) {
                    dialog.show();
                } else {
                    showError(getString(R.string.error_google_play_not_connected), true, null);
                }
            } else {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                // Passing the current location lets the map open at the place already chosen.
                if (location != null) {
                    intent.putExtra("location", location);
                }
                startActivityForResult(intent, REQUEST_CODE_MAP);
            }
        } else if (v.getId() == R.id.shipping_info_learn_more) {
            HelpScreenActivity.showHelpScreen(getActivity(), "selling");
        }
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Programmatic setText calls, such as the "0" written when shipping is toggled, also reach
     * this method.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // only the first edit of the shipping cost is reported
        AppEventManager.getInstance().createEvent(R.string.analytics_event_set_shipping_cost, getActivity());
        // Removing itself after the first call keeps the event to a single report.
        shippingCost.removeTextChangedListener(this);

    }

    @Override
    public void afterTextChanged(Editable editable) {


    }

    @Override
    public void onAddressChanged(Address newAddress) {
        // Resetting this lets obtainLocation register the listener again later.
        addressRequested = false;

        updateItemAddress(newAddress);
    }

    @Override
    public void onCannotFindLocation() {
        showError(getString(R.string.list_item_location_error),
                true, new ConfirmationDialog.ConfirmationDialogListener() {

                    @Override
                    public void onConfirm(int tag) {
                        // Confirming the error dialog asks the provider for one more location fix.
                        getLocationProvider().forceSingleLocationUpdate();
                    }

                    @Override
                    public void onCancel(int tag) {

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_MAP) {
            // Cancelled results, or results with no data, leave all state unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                location = (Location) data.getSerializableExtra("location");
                address = data.getParcelableExtra("address");

                ((SellItemDetailsActivity) getActivity()).getData().putBoolean("has_meet_up", (null != location));
                ((SellItemDetailsActivity) getActivity()).getData().putSerializable("location", location);
                ((SellItemDetailsActivity) getActivity()).getData().putParcelable("address", address);

                // Ticking through the listener rewrites the same Bundle keys from the checked
                // state, which now hold the new location and address.
                if (!checkMeetup.isChecked()) {
                    checkBoxesClickListener.onClick(checkMeetup);
                }

                updateItemAddress(address);
            }
        }
    }

    @Override
    public boolean canGoNext(Bundle data) {
        // Refreshes cost first so the value written below matches the field.
        try {
            cost = new BigDecimal(shippingCost.getText().toString());
        } catch (NumberFormatException ex) {
            // keep the previous cost when the field holds no number
        }

        // The checks run in order: no option ticked, then shipping with an empty cost field, then
        // meet-up with neither address nor location. The first failing check shows its toast and
        // returns false.
        if (!checkShipping.isChecked() && !checkMeetup.isChecked()) {
            Toast.makeText(getActivity(),
                    R.string.please_select_from_listed_options, Toast.LENGTH_LONG)
                    .show();
            return false;
        } else if (checkShipping.isChecked() && shippingCost.getText().length() == 0 ) {
          Toast.makeText(getActivity(),
                  R.string.free_shipping_msg, Toast.LENGTH_LONG)
                  .show();
          return false;

        } else if ( checkMeetup.isChecked() && address == null && location == null) {

          Toast.makeText(getActivity(),
                  R.string.no_location_set_error, Toast.LENGTH_LONG)
                  .show();
          return false;
        } else {
            // Writes every delivery key to the Bundle. Location and address are nulled when
            // meet-up is off, and the cost is saved even without shipping.
            Log.e("info", "checkMeetup.isChecked: " + checkMeetup.isChecked());
            Log.e("info", "checkShipping.isChecked: " + checkShipping.isChecked());
            ((SellItemDetailsActivity) getActivity()).getData().putSerializable("location", checkMeetup.isChecked() ? location : null);
            ((SellItemDetailsActivity) getActivity()).getData().putParcelable("address", checkMeetup.isChecked() ? address : null);
            ((SellItemDetailsActivity) getActivity()).getData().putBoolean("has_shipping", checkShipping.isChecked());
            ((SellItemDetailsActivity) getActivity()).getData().putBoolean("has_meet_up", checkMeetup.isChecked());
            ((SellItemDetailsActivity) getActivity()).getData().putString("shipping_cost", cost.toString());
            ((SellItemDetailsActivity) getActivity()).getData().putBoolean("meet_up_checked_default", false);
            ((SellItemDetailsActivity) getActivity()).getData().putBoolean("shipping_checked_default", false);

            return true;
        }
    }

    @Override
    public boolean shouldOverrideBackButton(){
        return false;
    }

}
