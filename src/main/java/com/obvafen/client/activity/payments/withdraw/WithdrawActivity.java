/*
 * Shows the user's account balance, lets them type a withdrawal amount and hands that amount on to
 * a payout screen. loadData fetches the balance, and setData fills the labels, installs
 * InputFilterMinMax bounded by the balance, and shows either the input or an empty-balance
 * message. Each edit recomputes the remaining balance and the Next button state. Next opens
 * AddBankActivity or AddPaypalActivity for a result, chosen by the user's country, and
 * onActivityResult either finishes or reloads.
 */
package com.obvafen.client.activity.payments.withdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.model.payment.AccountBalance;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.BankUtils;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.math.BigDecimal;

public class WithdrawActivity extends AbstractLoadingActivity implements
		TextWatcher, View.OnClickListener {

	private TextView withdrawCurrencyTextView;
	private TextView balanceTextView;
	private TextView remainingBalanceTextView;
	private Button nextButton;
	private EditText withdrawAmountEdit;
	private View emptyBalanceView;
	private View withdrawContainer;
	/**
	 * Last loaded balance, null until a load succeeds; without it onTextChanged disables the
	 * button and withdrawMoney returns early.
	 */
	private AccountBalance accountBalance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_withdraw);

		AppEventManager.getInstance()
				.sendScreenEvent(this, R.string.screen_withdraw);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.withdraw_title);

		balanceTextView = (TextView) findViewById(R.id.your_balance_text);
		remainingBalanceTextView = (TextView) findViewById(R.id.remaining_balance_text);
		withdrawCurrencyTextView = (TextView) findViewById(R.id.withdraw_amount_currency);
		emptyBalanceView = findViewById(R.id.empty_balance_msg);
		withdrawContainer = findViewById(R.id.withdraw_container);
		withdrawAmountEdit = (EditText) findViewById(R.id.withdraw_amount_input);
		withdrawAmountEdit.addTextChangedListener(this);

		nextButton = (Button) findViewById(R.id.btn_next);
		// The button starts disabled and is enabled only by onTextChanged once a positive amount
		// is typed.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);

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
		getWebService().getAccountBalance(
				new ActivityDataRequestCallback<AccountBalance>(this, this) {
					@Override
					public void onRetryClicked() {
						WithdrawActivity.this.loadData();
					}

					@Override
					public void onHandledWebServiceResult(
							AccountBalance balance) {
						WithdrawActivity.this.setData(balance);
					}
				});
	}

	private void setData(AccountBalance balance) {
		this.accountBalance = balance;
		// A null balance shows the load-failed message instead of the form.
		if (balance == null) {
			showError(getString(R.string.withdraw_failed_to_load));
		} else {
			String currencySymbol = Utils.getCurrencySymbol(this,
					balance.getCurrency());

			balanceTextView.setText(currencySymbol
					+ com.obvafen.client.model.Utils.round(
							balance.getBalance(), 2));
			remainingBalanceTextView.setText(currencySymbol
					+ com.obvafen.client.model.Utils.round(
							balance.getBalance(), 2));
			withdrawCurrencyTextView.setText(currencySymbol);

			// Bounding the input from zero up to the balance keeps the typed amount within what
			// can be withdrawn; the filter also limits it to two decimal places.
			withdrawAmountEdit
					.setFilters(new InputFilter[] { new InputFilterMinMax(
							BigDecimal.ZERO, balance.getBalance()) });

			// A zero or negative balance hides the input and button and shows the empty-balance
			// message.
			showWithdrawControls(balance.getBalance().compareTo(BigDecimal.ZERO) > 0);

			setLoading(false);
			showData(true);
		}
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
		if (accountBalance == null) {
			nextButton.setEnabled(false);
		} else {
			// Text that does not parse counts as zero. Example: a balance of 50 and input 12.5
			// show 37.5 as remaining, rounded to two places, and enable the button, while input 0
			// leaves it disabled.
			BigDecimal withdrawAmount = BigDecimal.ZERO;

			if (withdrawAmountEdit.getText().length() > 0) {
				try {
					withdrawAmount = new BigDecimal(withdrawAmountEdit.getText()
							.toString());
				} catch (NumberFormatException e) {
				}
			}

			String currencySymbol = Utils.getCurrencySymbol(this,
					accountBalance.getCurrency());
			remainingBalanceTextView.setText(currencySymbol
					+ com.obvafen.client.model.Utils.round(accountBalance
							.getBalance().subtract(withdrawAmount), 2));
			nextButton.setEnabled(withdrawAmount.compareTo(BigDecimal.ZERO) > 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			withdrawMoney();
			break;
		}
	}

	private void withdrawMoney() {
		if (withdrawAmountEdit.getText().length() == 0 || accountBalance == null) {
			return;
		}

		// A parse failure leaves the value at zero, so the click does nothing.
		BigDecimal withdrawValue = BigDecimal.ZERO;

		try {
			withdrawValue = new BigDecimal(withdrawAmountEdit.getText()
					.toString());
		} catch (Exception e) {
		}

		if (withdrawValue.compareTo(BigDecimal.ZERO) > 0) {
			String country = Utils.getUserCountry(this);
			// Supported bank countries go to the bank screen and all others to PayPal. The
			// AddBankActivity keys hold the same strings as AddPaypalActivity's, so either screen
			// reads them.
			Intent intent = new Intent(
					this, BankUtils.isSupportedCountry(country) ? AddBankActivity.class : AddPaypalActivity.class);
			intent.putExtra(AddBankActivity.BUNDLE_KEY_AMOUNT, withdrawValue.toString());
			intent.putExtra(AddBankActivity.BUNDLE_KEY_CURRENCY, accountBalance.getCurrency());
			startActivityForResult(intent, BankUtils.isSupportedCountry(country) ? AddBankActivity.REQUEST_ADD_BANK : AddPaypalActivity.REQUEST_ADD_BANK);
		}
	}

	private void showWithdrawControls(boolean visible) {
		emptyBalanceView.setVisibility(visible ? View.GONE : View.VISIBLE);
		withdrawContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK under the bank request code closes this screen; any other result,
		// including a cancel, reloads the balance.
		if (requestCode == AddBankActivity.REQUEST_ADD_BANK && resultCode == Activity.RESULT_OK) {
			finish();
		} else {
			loadData();
		}
	}

	/**
	 * Rejects input outside the given range and input with more than two
	 * decimal places.
	 */
	public class InputFilterMinMax implements InputFilter {

		private BigDecimal min, max;

		public InputFilterMinMax(BigDecimal min, BigDecimal max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * Bounds given as strings must parse as BigDecimal, or the constructor throws
		 * NumberFormatException.
		 */
		public InputFilterMinMax(String min, String max) {
			this.min = new BigDecimal(min);
			this.max = new BigDecimal(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				// The candidate value is dest with the range dstart to dend replaced by source.
				// An empty result is accepted; anything else that is not a number throws and is
				// rejected by returning "".
				String candidate = dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end).toString()
						+ dest.subSequence(dend, dest.length()).toString();
				if (candidate.length() == 0) {
					return source;
				}
				BigDecimal input = new BigDecimal(candidate);

				// Example with a balance of 100: typing 0 after 10 gives 100, which is in range
				// and kept, while another 0 gives 1000, out of range, and returns the empty
				// replaced range, dropping the key.
				if (isInRange(min, max, input)) {
					// digitsBeforeZero holds the number of inserted characters; zero means a pure
					// deletion, which is accepted once the remaining value is in range.
					int digitsBeforeZero = end - start;

					if (digitsBeforeZero != 0) {
						int len = dest.length();

						// When dest already has a '.' before the insertion point, the digits after
						// it plus the inserted ones must not exceed two. Example: dest 12.34 with
						// 5 typed at the end gives 5 - 3 + 1 = 3, so the key is rejected.
						for (int i = 0; i < dstart; i++) {
							if (dest.charAt(i) == '.') {
								return (len - (i + 1) + digitsBeforeZero > 2) ? ""
										: new SpannableStringBuilder(source,
												start, end);
							}
						}

						// When the inserted text brings its own '.', the characters after dend
						// plus those after the '.' in source must not exceed two. Example: with a
						// balance of at least 1.234, typing '.' into 1234 after the 1 gives 3 + 0
						// = 3, rejecting 1.234.
						for (int i = start; i < end; ++i) {
							if (source.charAt(i) == '.') {
								if (len - dend + (end - (i + 1)) > 2) {
									return "";
								} else {
									break;
								}
							}
						}

						return new SpannableStringBuilder(source, start, end);
					}

					return source;
				}
			} catch (NumberFormatException nfe) {
				// A candidate such as '.' or '-' alone does not parse, so that keystroke is
				// rejected.
				return "";
			}
			// Out of range: the replaced text is kept, so a deletion such as the '.' is refused too.
			return dest.subSequence(dstart, dend);
		}

		/**
		 * Bounds are inclusive and may be given in either order, with the larger of a and b
		 * serving as the upper bound. Example: a 0 and b 50 accept 50 but not 50.01.
		 */
		private boolean isInRange(BigDecimal a, BigDecimal b, BigDecimal c) {
			return b.compareTo(a) > 0 ? c.compareTo(a) >= 0
					&& c.compareTo(b) <= 0 : c.compareTo(b) >= 0
					&& c.compareTo(a) <= 0;
		}
	}
}
