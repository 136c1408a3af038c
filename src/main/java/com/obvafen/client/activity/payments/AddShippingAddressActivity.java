/*
 * Collects a shipping address from a form, with the country picked from a spinner of country
 * names, and saves it through the web service. When the starting intent carries an Address under
 * BUNDLE_KEY_ADDRESS, the form is prefilled from it and saving updates that address by its ID;
 * otherwise a new address is created. On success the saved Address, carrying the ID returned by
 * the server, goes back to the caller as RESULT_ADDRESS with RESULT_OK. The Address stores
 * countries as ISO codes but the spinner shows names, so prefill and save both translate through
 * Locale.getISOCountries.
 */
package com.obvafen.client.activity.payments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.adapter.base.SimpleTextSpinnerAdapter;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.List;
import java.util.Locale;

/**
 * Activity for creating or updating an {@link com.obvafen.client.model.payment.Address} for user
 */
public class AddShippingAddressActivity extends AbstractLoadingActivity implements View.OnClickListener {

    /**
     * Request code to start AddShippingAddressActivity. If this request code returns RESULT_OK then result intent contains
     * {@link #RESULT_ADDRESS}.
     */
    public static final int REQUEST_NEW_ADDRESS = 9001;
    /**
     * Serializable {@link com.obvafen.client.model.payment.Address address} result that can be retrieved from onActivityResult of starting intent
     */
    public static final String RESULT_ADDRESS = "result_address";
    /**
     * String key for {@link com.obvafen.client.model.payment.Address address} can be passed with starting intent
     */
    public static final String BUNDLE_KEY_ADDRESS = "address";

    /**
     * The seven text inputs map one-to-one onto Address fields: house to address1, street to
     * address2, plus names, post code, city and phone.
     */
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText houseInput;
    private EditText streetInput;
    private EditText postCodeInput;
    private EditText cityInput;
    private EditText phoneInput;
    private Spinner countrySelect;
    /**
     * doneButton, dataView and loadingIndicator are switched together by setLoading.
     */
    private View doneButton;
    private View dataView;
    private View loadingIndicator;

    @Override
    public void onStart() {
        super.onStart();
        // The screen event is sent on every start, so returning to this activity logs it again.
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_add_shipping_address);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_shipping_address);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.payments_checkout_title);
        ((TextView) findViewById(android.R.id.title)).setText(getString(R.string.new_shipping_address_description));

        loadingIndicator = findViewById(R.id.loading_indicator);
        dataView = findViewById(R.id.data);
        firstNameInput = (EditText) findViewById(R.id.first_name_edit);
        lastNameInput = (EditText) findViewById(R.id.last_name_edit);
        houseInput = (EditText) findViewById(R.id.house_edit);
        streetInput = (EditText) findViewById(R.id.street_edit);
        postCodeInput = (EditText) findViewById(R.id.postcode_edit);
        cityInput = (EditText) findViewById(R.id.city_edit);
        phoneInput = (EditText) findViewById(R.id.mobile_phone_edit);
        countrySelect = (Spinner) findViewById(R.id.country_selector);
        doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        // The spinner entries come from the location provider, and prefill and save match them
        // against Locale display names, so an entry maps to a country code only when it equals
        // such a name.
        List<String> countryList = getLocationProvider().getCountryList();
        ArrayAdapter<String> adapter = new SimpleTextSpinnerAdapter(this, countryList);
        countrySelect.setAdapter(adapter);

        // Prefill runs after the adapter is set because selecting the country needs the spinner's
        // list to be in place.
        prefillAddress();
    }

    private void prefillAddress() {
        if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_ADDRESS)) {
            Address address = (Address) getIntent().getSerializableExtra(BUNDLE_KEY_ADDRESS);
            // Each missing field is written as an empty string.
            houseInput.setText(address.getAddress1() == null ? "" : address.getAddress1());
            streetInput.setText(address.getAddress2() == null ? "" : address.getAddress2());
            cityInput.setText(address.getCity() == null ? "" : address.getCity());
            firstNameInput.setText(address.getFirstName() == null ? "" : address.getFirstName());
            lastNameInput.setText(address.getLastName() == null ? "" : address.getLastName());
            postCodeInput.setText(address.getZipCode() == null ? "" : address.getZipCode());
            phoneInput.setText(TextUtils.isEmpty(address.getPhone()) ? "" : address.getPhone());
            if (!TextUtils.isEmpty(address.getCountry()) || getLocationProvider().getCountryList().contains(address.getCountry())) {
                // Scans the ISO codes for the one equal to the stored country whose display name
                // is also in the spinner list. For example, a stored "DE" on an English device
                // matches Locale("", "DE"), and its name "Germany" is then selected by its index.
                // If nothing matches, the selection is left unchanged.
                for (String code : Locale.getISOCountries()) {
                    final Locale loc = new Locale("", code);
                    if (loc != null && !TextUtils.isEmpty(loc.getCountry()) && !TextUtils.isEmpty(loc.getDisplayCountry()) && loc.getCountry().equals(address.getCountry()) && getLocationProvider().getCountryList().contains(loc.getDisplayCountry())) {
                        countrySelect.setSelection(getLocationProvider().getCountryList().indexOf(loc.getDisplayCountry()));
                        break;
                    }
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, and it acts like the back button; every other item returns
        // false.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_button) {
            saveAddress();
        }
    }

    private void saveAddress() {
        // When any field is empty, nothing happens beyond the toast shown by checkFields.
        if (checkFields()) {
            final Address address = new Address();
            address.setAddress1(houseInput.getText().toString());
            address.setAddress2(streetInput.getText().toString());
            address.setCity(cityInput.getText().toString());
            // The stored country is the ISO code from getSelectedCountry, or an empty string when
            // the selected name matches no display name.
            address.setCountry(getSelectedCountry());
            address.setFirstName(firstNameInput.getText().toString());
            address.setLastName(lastNameInput.getText().toString());
            address.setZipCode(postCodeInput.getText().toString());
            address.setPhone(phoneInput.getText().toString());
            // Loading hides the form and the done button, so the address can't be submitted twice
            // while the request runs.
            setLoading(true);

            DataRequestCallback<String> callback = new DataRequestCallback<String>() {
                @Override
                public void onWebServiceResult(String result) {
                    // The server's reply string becomes the address ID. On update it overwrites
                    // the ID copied from the old address.
                    address.setAddressID(result);
                    Intent out = new Intent();
                    out.putExtra(RESULT_ADDRESS, address);
                    setResult(RESULT_OK, out);
                    finish();
                }

                @Override
                public void onWebServiceException(Exception e) {
                    Toast.makeText(AddShippingAddressActivity.this, R.string.new_shipping_address_add_error, Toast.LENGTH_LONG).show();
                    // Showing the form again keeps the typed values, so the user can retry.
                    setLoading(false);
                }
            };
            // The same intent extra that drove the prefill decides between update and create, and
            // the old address supplies the ID to update.
            if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_ADDRESS)) {
                Address oldAddress = (Address) getIntent().getSerializableExtra(BUNDLE_KEY_ADDRESS);
                address.setAddressID(oldAddress.getAddressID());
                getWebService().updateAddress(address, callback);
            } else {
                getWebService().createAddress(address, callback);
            }

            // The analytics event is created as soon as the request is issued, whatever its
            // outcome.
            AppEventManager.getInstance().createEvent(R.string.analytics_event_added_shipping_address, getApplicationContext());
        }
    }

    private boolean checkFields() {

        // The result is true only when all seven fields hold at least one character.
        // Whitespace-only input counts as filled.
        boolean result = firstNameInput.getText().length() > 0 && lastNameInput.getText().length() > 0 && houseInput.getText().length() > 0 && streetInput.getText().length() > 0 && postCodeInput.getText().length() > 0 && cityInput.getText().length() > 0 && phoneInput.getText().length() > 0;
        // One general toast covers any empty field and doesn't say which one.
        if (!result) {
            Toast.makeText(this, R.string.new_shipping_empty_field, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Reverses the prefill mapping by looking up the selected display name among the ISO codes;
     * for example, "France" on an English device yields "FR". The result starts empty and stays
     * empty when nothing matches.
     */
    private String getSelectedCountry() {
        String result = new String();
        if (countrySelect != null) {
            for (String code : Locale.getISOCountries()) {
                final Locale loc = new Locale("", code);
                if (loc != null && !TextUtils.isEmpty(loc.getCountry()) && !TextUtils.isEmpty(loc.getDisplayCountry()) && loc.getDisplayCountry().equals(countrySelect.getSelectedItem())) {
                    result = loc.getCountry();
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void setLoading(boolean isLoading) {
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        dataView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }
}
