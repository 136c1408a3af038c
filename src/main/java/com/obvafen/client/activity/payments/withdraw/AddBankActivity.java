/*
 * Collects bank account details for a withdrawal, saves them as the user's bank payment profile,
 * then requests a bank-transfer payout of the amount and currency passed in the starting intent.
 * For countries BankUtils does not support, onCreate closes the screen at once. Otherwise it fills
 * the bank spinner for the country and calls loadData, which prefills the form from any existing
 * profile. The inputs share one TextWatcher that gates the withdraw button, and a click chains
 * saveAccountDetails into requestWithdraw, which ends with RESULT_OK.
 */
package com.obvafen.client.activity.payments.withdraw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.model.payment.Bank;
import com.obvafen.client.model.payment.BankPaymentProfile;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.BankUtils;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.math.BigDecimal;
import java.util.List;

public class AddBankActivity extends AbstractLoadingActivity implements
		TextWatcher, View.OnClickListener {

	/**
	 * Extra holding the withdrawal amount as a decimal string; onCreate parses it into a
	 * BigDecimal, and the same value is later sent with the payout.
	 */
	public static final String BUNDLE_KEY_AMOUNT = "key_amount";
	public static final String BUNDLE_KEY_CURRENCY = "key_currency";

	/**
	 * Request code WithdrawActivity uses to start this screen; a RESULT_OK under this code makes
	 * WithdrawActivity finish as well.
	 */
	public static final int REQUEST_ADD_BANK = 10001;

	private EditText accountNameInput;
	private EditText accountNubmerInput;
	private TextView withdrawAmountTextView;
	private Spinner bankSelector;
	private Button withdrawButton;
	private EditText accountIcNumber;
	private BigDecimal amount;
	private String currency;

	/**
	 * Profile loaded from the server, or null when none came back or loading failed; selectBank
	 * reads it to preselect the spinner.
	 */
	private BankPaymentProfile paymentProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_bank);

		AppEventManager.getInstance()
				.sendScreenEvent(this, R.string.screen_withdraw);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.add_bank_title);

		if (getIntent() != null) {
			amount = new BigDecimal(getIntent().getStringExtra(BUNDLE_KEY_AMOUNT));
			currency = getIntent().getStringExtra(BUNDLE_KEY_CURRENCY);
		}

		withdrawButton = (Button) findViewById(R.id.withdraw_button);
		withdrawButton.setOnClickListener(this);

		withdrawAmountTextView = (TextView) findViewById(R.id.withdraw_amount_text);

		accountNameInput = (EditText) findViewById(R.id.account_name_input);
		accountNubmerInput = (EditText) findViewById(R.id.account_number_input);
		accountIcNumber = (EditText) findViewById(R.id.account_ic_number);

		accountNameInput.addTextChangedListener(this);
		accountNubmerInput.addTextChangedListener(this);
		accountIcNumber.addTextChangedListener(this);

		bankSelector = (Spinner) findViewById(R.id.bank_selector);

		// Unsupported countries get a toast and the screen closes before any request is made. For
		// supported ones the IC field stays visible only for MY, which also decides whether
		// isICNumberValid checks it.
		String country = Utils.getUserCountry(this);
		if (!BankUtils.isSupportedCountry(country)) {
			Toast.makeText(this, R.string.add_bank_unsupported,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (!"MY".equals(country)) {
				accountIcNumber.setVisibility(View.GONE);
			}
			bankSelector.setAdapter(new BankSpinnerAdapter(this,
					BankUtils.getBankListFor(this, country)));

			loadData();
		}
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

	/**
	 * A failed load is passed on as a null profile, so the form still appears, just unfilled,
	 * rather than an error.
	 */
	private void loadData() {
		showData(false);
		setLoading(true);
		getWebService().getBankPaymentProfile(
				new DataRequestCallback<BankPaymentProfile>() {
					@Override
					public void onWebServiceResult(
							BankPaymentProfile paymentProfile) {
						AddBankActivity.this.setData(paymentProfile);
					}

					@Override
					public void onWebServiceException(Exception ex) {
						onWebServiceResult(null);
					}
				});
	}

	/**
	 * Filling the inputs with setText fires onTextChanged, so the withdraw button state is
	 * recomputed from the loaded values.
	 */
	private void setData(BankPaymentProfile paymentProfile) {
		this.paymentProfile = paymentProfile;

		withdrawAmountTextView.setText(Utils.getCurrencySymbol(this, currency)
				+ com.obvafen.client.model.Utils.round(amount, 2));

		if (paymentProfile != null) {
			accountNubmerInput.setText(paymentProfile.getAccountNumber());
			accountNameInput.setText(paymentProfile.getBeneficiaryName());
			selectBank();
		}

		setLoading(false);
		showData(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// All three inputs share this watcher, so any edit re-evaluates the whole form: name and
		// account number must be non-empty and the IC check must pass.
		if (accountNameInput == null || accountNubmerInput == null) {
			setControlsEnabled(false);
		} else {
			setControlsEnabled(accountNameInput.getText().length() > 0 && accountNubmerInput.getText().length() > 0 && isICNumberValid());
		}
	}

	/**
	 * Whitespace is removed before the length test, so an IC of only spaces counts as empty; when
	 * the field is hidden (any country but MY) the check always passes.
	 */
	private boolean isICNumberValid(){
        String ic = accountIcNumber.getText().toString().replaceAll("\\s", "");

		return (accountIcNumber.getVisibility() == View.GONE || ic.length() > 0);
	}

	private void setControlsEnabled(boolean enabled) {
		withdrawButton.setEnabled(enabled);
	}

	/**
	 * Bank name and SWIFT come from the spinner selection, not from the loaded profile. The
	 * payout is requested only after this request succeeds.
	 */
	private void saveAccountDetails() {
		showData(false);
		setLoading(true);

		BankPaymentProfile p = new BankPaymentProfile();

		Bank selectedBank = (Bank) bankSelector.getSelectedItem();

		p.setAccountNumber(accountNubmerInput.getText().toString());
		p.setBeneficiaryName(accountNameInput.getText().toString());
		p.setBankName(selectedBank.getName());
		p.setSwift(selectedBank.getSwift());

		getWebService().createBankPaymentProfile(p, new ActivityDataRequestCallback<Void>(this, this) {
			@Override
			public void onRetryClicked() {
				AddBankActivity.this.saveAccountDetails();
			}

			@Override
			public void onHandledWebServiceResult(Void result) {
				AddBankActivity.this.requestWithdraw();
			}
		});
	}

	private void requestWithdraw() {
		showData(false);
		setLoading(true);

		// The payout method is the fixed string bankTransfer, and the IC is sent with whitespace
		// removed, the same form isICNumberValid tested.
		getWebService().createPayout(amount, currency, "bankTransfer", accountIcNumber.getText().toString().replaceAll("\\s", ""),
				new ActivityDataRequestCallback<Payout>(this, this) {
					@Override
					public void onRetryClicked() {
						AddBankActivity.this.requestWithdraw();
					}

					@Override
					public void onHandledWebServiceResult(Payout payout) {
						Toast.makeText(AddBankActivity.this,
								R.string.add_bank_success, Toast.LENGTH_LONG)
								.show();
						// RESULT_OK tells WithdrawActivity, which started this screen for a
						// result, that the payout went through.
						AddBankActivity.this.setResult(Activity.RESULT_OK);
						AddBankActivity.this.finish();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.withdraw_button:
			// The profile save is sent first, and the payout follows once the save succeeds.
			saveAccountDetails();
			break;
		}
	}

	/**
	 * A bank is preselected only when the profile has both name and SWIFT and a spinner entry
	 * matches both; the first match wins, otherwise the spinner keeps its current selection.
	 */
	private void selectBank() {
		if (paymentProfile == null
				|| TextUtils.isEmpty(paymentProfile.getBankName())
				|| TextUtils.isEmpty(paymentProfile.getSwift())) {
			return;
		}

		BankSpinnerAdapter adapter = (BankSpinnerAdapter) bankSelector
				.getAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			Bank b = adapter.getItem(i);

			if (b.getName().equals(paymentProfile.getBankName())
					&& b.getSwift().equals(paymentProfile.getSwift())) {
				bankSelector.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Shows just the bank name in the closed spinner, and the name plus an optional city line in
	 * the drop-down.
	 */
	private class BankSpinnerAdapter extends ArrayAdapter<Bank> {

		public BankSpinnerAdapter(Context context, List<Bank> objects) {
			// Resource id 0 is passed because both getView and getDropDownView are overridden and
			// inflate their own layouts.
			super(context, 0, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_bank_list_spinner_dropdown, parent, false);
			}

			Bank b = getItem(position);

			((TextView) convertView.findViewById(R.id.text)).setText(b
					.getName());

			TextView cityTextView = ((TextView) convertView
					.findViewById(R.id.subtext));
			// Text and visibility are both set on every bind because a recycled row may come from
			// a bank that had a city.
			cityTextView.setText(b.hasCity() ? b.getCity() : "");
			cityTextView.setVisibility(b.hasCity() ? View.VISIBLE : View.GONE);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_simple_text_spinner, parent, false);
			}

			((TextView) convertView.findViewById(R.id.text))
					.setText(getItem(position).getName());

			return convertView;
		}
	}
}
