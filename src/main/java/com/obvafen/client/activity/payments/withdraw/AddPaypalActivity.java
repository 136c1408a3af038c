/*
 * Collects a PayPal email for a withdrawal, saves it as the user's PayPal payment profile, then
 * requests a payout of the amount and currency passed in the starting intent. onCreate reads the
 * extras and calls loadData, which fetches any existing profile to prefill the email; a failed
 * fetch leaves the field empty. The withdraw button runs saveAccountDetails, whose successful save
 * triggers requestWithdraw, and a successful payout ends the screen with RESULT_OK.
 */
package com.obvafen.client.activity.payments.withdraw;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.model.Utils;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.model.payment.PaypalPaymentProfile;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.event.AppEventManager;

import java.math.BigDecimal;

public class AddPaypalActivity extends AbstractLoadingActivity implements
		TextWatcher, View.OnClickListener {

	public static final String BUNDLE_KEY_AMOUNT = "key_amount";
	public static final String BUNDLE_KEY_CURRENCY = "key_currency";
	
	/**
	 * Request code 10002, distinct from the bank screen's 10001; WithdrawActivity picks one of the
	 * two when it starts a payout screen.
	 */
	public static final int REQUEST_ADD_BANK = 10002;

	private EditText emailInput;
	private TextView withdrawAmountTextView;
	private Button withdrawButton;
	private BigDecimal amount;
	private String currency;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_paypal);
		
		AppEventManager.getInstance()
		.sendScreenEvent(this, R.string.screen_withdraw);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.add_paypal_title);
		
		if (getIntent() != null) {
			amount = new BigDecimal(getIntent().getStringExtra(BUNDLE_KEY_AMOUNT));
			currency = getIntent().getStringExtra(BUNDLE_KEY_CURRENCY);
		}
		
		withdrawAmountTextView = (TextView) findViewById(R.id.withdraw_amount_text);
		emailInput = (EditText) findViewById(R.id.email_input);
		emailInput.addTextChangedListener(this);
		
		withdrawButton = (Button) findViewById(R.id.withdraw_button);
		withdrawButton.setOnClickListener(this);
		
		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			return true;
		}
		return false;
	}

	private void loadData() {
		showData(false);
		setLoading(true);
		getWebService().getPaypalPaymentProfile(
				new DataRequestCallback<PaypalPaymentProfile>() {
					@Override
					public void onWebServiceResult(
							PaypalPaymentProfile paymentProfile) {
						AddPaypalActivity.this.setData(paymentProfile);
					}

					@Override
					public void onWebServiceException(Exception ex) {
						// The exception is dropped and treated as having no existing profile.
						onWebServiceResult(null);
					}
				});
	}

	/**
	 * Loading is hidden before the fields are filled, and the amount shows rounded to two places
	 * with no currency symbol. Setting the email fires onTextChanged, which validates it.
	 */
	private void setData(PaypalPaymentProfile paymentProfile) {
		setLoading(false);
		showData(true);
		
		withdrawAmountTextView.setText(Utils.round(amount, 2));
		
		if (paymentProfile != null) {
			emailInput.setText(paymentProfile.getEmail());
		}
	}
	
	private void saveAccountDetails() {
		// An empty email sends no save request. The payout is still requested.
		if (emailInput.getText().length() == 0) {
			requestWithdraw();
			return;
		}
		
		showData(false);
		setLoading(true);
		// Retry re-reads the email field, so an edit made before retrying is what gets saved.
		getWebService().createPaypalPaymentProfile(new PaypalPaymentProfile(emailInput.getText().toString()), new ActivityDataRequestCallback<Void>(this, this) {
			@Override
			public void onRetryClicked() {
				AddPaypalActivity.this.saveAccountDetails();
			}

			@Override
			public void onHandledWebServiceResult(Void result) {
				AddPaypalActivity.this.requestWithdraw();
			}
		});
	}
	
	private void requestWithdraw() {
		showData(false);
		setLoading(true);

		// PayPal payouts pass null where the bank screen passes the IC number.
		getWebService().createPayout(amount, currency, "paypal", null,
				new ActivityDataRequestCallback<Payout>(this, this) {
					@Override
					public void onRetryClicked() {
						// Retry repeats only the payout; the profile save has already succeeded or
						// was skipped.
						AddPaypalActivity.this.requestWithdraw();
					}

					@Override
					public void onHandledWebServiceResult(Payout payout) {
						Toast.makeText(AddPaypalActivity.this,
								R.string.add_bank_success, Toast.LENGTH_LONG)
								.show();
						AddPaypalActivity.this.setResult(Activity.RESULT_OK);
						AddPaypalActivity.this.finish();
					}
				});
	}
	
	@Override
	public void afterTextChanged(Editable s) {	
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Guards against a text change before onCreate has looked up the button. The button needs
		// a non-empty email that EmailValidator accepts, so a cleared field disables it.
		if (withdrawButton != null) {
			withdrawButton.setEnabled(emailInput.getText().length() > 0 && new EmailValidator().validate(emailInput.getText().toString()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.withdraw_button:
			saveAccountDetails();
			break;
		}
	}
}
