/*
 * Runs the checkout screen for one order. It loads the user's addresses and shows only the most
 * recent one as the shipping address, then builds one radio row for each option of each payment
 * method. Picking a method can convert the order's amounts into another currency through the
 * server, and `originalOrder` keeps the launch amounts so they can be put back. Next may first
 * re-check a bidding flow, then hands the order to the chosen method, which reports back through
 * `onPaymentResult` or `onPaymentError`. Saved instance state keeps the order, the address, the
 * label texts and any pending activity result, so a recreated screen can replay that result to the
 * payment methods.
 */
package com.obvafen.client.activity.payments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.adapter.checkout.ShippingAddressListAdapter;
import com.obvafen.client.data.payments.AbstractPaymentMethod;
import com.obvafen.client.data.payments.PaymentMethod;
import com.obvafen.client.data.payments.molpay.MolpayPaymentMethod;
import com.obvafen.client.data.payments.paypal.PayPalPaymentMethod;
import com.obvafen.client.fragment.dialog.MessageDialog;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.model.v2.BiddingFlow;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.tool.payments.PaymentProcessingManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lint check is suppressed because payment option rows are inflated with a null parent in
 * createPaymentOptionView.
 */
@SuppressLint("InflateParams")
public class CheckoutActivity extends AbstractLoadingActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener, AbstractPaymentMethod.PaymentMethodCallbacks,
		UserInfoManager.UserInfoManagerListener {

	public static final int REQUEST_CODE_CHECKOUT = 12001;
	public static final int REQUEST_CODE_INSTANT_CHECKOUT = 12002;

	/**
	 * ORDER and COLLECTION_ID are read from the launching intent; PAYMENT_METHOD and
	 * PAYMENT_PENDING are written into the result intent in onPaymentResult.
	 */
	public static final String BUNDLE_KEY_ORDER = "bundle_key_order";
	public static final String BUNDLE_KEY_COLLECTION_ID = "collection_id";
	public static final String BUNDLE_KEY_PAYMENT_PENDING = "payment_pending";
	public static final String BUNDLE_KEY_PAYMENT_METHOD = "payment_method";

    /**
     * Keys for onSaveInstanceState; the four amount labels are stored as FieldSavedState parcels
     * under the last four keys.
     */
    private static final String SAVE_ORDER_KEY = "save_order_key";
    private static final String SAVE_ORIGINAL_ORDER_KEY = "save_original_order_key";
    private static final String SAVE_ADDRESS_KEY = "save_address_key";
	private static final String SAVE_INTENT = "save_intent";
	private static final String SAVE_PAYMENT_METHOD = "save_payment_method";
	private static final String SAVE_PAYMENT_OPTION = "save_payment_option";
	private static final String SAVE_REQUEST_CODE = "save_request_code";
	private static final String SAVE_RESULT_CODE = "save_result_code";
	private static final String SAVE_YOUR_OFFER = "save_your_offer";
	private static final String SAVE_SHIPPING = "save_shipping";
	private static final String SAVE_TOTAL_TO_PAY = "save_to_pay";
	private static final String SAVE_TOTAL_SGD = "save_total_sgd";

	private ListView 		shippingAddressListView;
    private TextView 		totalAmount;
    private TextView 		offerAmount;
    private TextView 		shippingAmount;
	private TextView 		totalConvertedAmount;
	private View 			totalConvertedContainer;
	private Button 			nextButton;

	private ViewGroup 		paymentOptionsContainer;

    /**
     * Only the last element is ever used as the shipping address, and it is the only one saved
     * across recreation.
     */
    private List<Address> addressList;
	private List<PaymentMethod> paymentMethodList;
    /**
     * order is changed in place by currency conversion; originalOrder is the copy taken at launch
     * that abortConvertTotal restores amounts from.
     */
    private Order order, originalOrder;

	/**
	 * Last activity result that did not come from the address editor, kept so it can be replayed
	 * to the payment methods after recreation; onPaymentResult clears it.
	 */
	private Intent saveIntent;
	private int requestCode, resultCode;

	/**
	 * Empty means Next pays directly; otherwise the bidding flow for this id is checked first.
	 */
	private String collectionId = "";
	
	private static final String PAYMENT_METHOD_PAYPAL = "Paypal";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.payments_checkout_title);

		// State is restored only when both an order and an address were saved; an address is saved
		// only if the list was non-empty, so other saved states fall back to the intent and reload
		// addresses.
		boolean savedInstance = savedInstanceState != null
				&& savedInstanceState.getSerializable(SAVE_ORDER_KEY) != null
				&& savedInstanceState.getSerializable(SAVE_ADDRESS_KEY) != null;

		if (savedInstance) {
			order = (Order) savedInstanceState.getSerializable(SAVE_ORDER_KEY);
			originalOrder = (Order) savedInstanceState.getSerializable(SAVE_ORIGINAL_ORDER_KEY);
			if (savedInstanceState.getSerializable(SAVE_ADDRESS_KEY) != null) {
				// The single saved address becomes a one-element list, matching how only the last
				// address is used.
				addressList = new ArrayList<>(Arrays.asList((Address) savedInstanceState.getSerializable(SAVE_ADDRESS_KEY)));
			}
			saveIntent = savedInstanceState.getParcelable(SAVE_INTENT);
			requestCode = savedInstanceState.getInt(SAVE_REQUEST_CODE);
			resultCode = savedInstanceState.getInt(SAVE_RESULT_CODE);
		} else if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_ORDER)) {
			order = (Order) getIntent().getSerializableExtra(BUNDLE_KEY_ORDER);
			if (order != null) {
				// Copy is taken before any conversion can change the order's amounts.
				originalOrder = order.copy();
			}
		}

		if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_COLLECTION_ID)) {
			collectionId = getIntent().getStringExtra(BUNDLE_KEY_COLLECTION_ID);
		}

		AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_checkout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.payments_checkout_title));

		offerAmount = (TextView) findViewById(R.id.offer_text);
		shippingAmount = (TextView) findViewById(R.id.shipping_text);
		totalAmount = (TextView) findViewById(R.id.total_text);
		totalConvertedAmount = (TextView) findViewById(R.id.total_sgd_text);
		totalConvertedContainer = findViewById(R.id.total_converted_container);

		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);

		shippingAddressListView = (ListView) findViewById(R.id.shipping_address_list);
		shippingAddressListView.setOnItemClickListener(this);

		paymentOptionsContainer = (ViewGroup) findViewById(R.id.payment_option_group);

		// init must run first because populateData builds rows from paymentMethodList; without
		// user info, populateData(false) shows loading and waits for the listener callbacks to
		// call populateData(true).
		init();
		populateData(false);

		// Runs after the rows are built, since restorePaymentSelection searches the existing rows.
		if (savedInstance) {
			// Labels are restored from their snapshots instead of recomputed, so converted amounts
			// shown before recreation stay as they were.
			offerAmount.setText(((FieldSavedState) savedInstanceState.getParcelable(SAVE_YOUR_OFFER)).getText());
			shippingAmount.setText(((FieldSavedState) savedInstanceState.getParcelable(SAVE_SHIPPING)).getText());
			totalAmount.setText(((FieldSavedState) savedInstanceState.getParcelable(SAVE_TOTAL_TO_PAY)).getText());
			totalConvertedAmount.setText(((FieldSavedState) savedInstanceState.getParcelable(SAVE_TOTAL_SGD)).getText());
			totalConvertedContainer.setVisibility(((FieldSavedState) savedInstanceState.getParcelable(SAVE_TOTAL_SGD)).getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
			restorePaymentSelection(savedInstanceState.getString(SAVE_PAYMENT_METHOD), savedInstanceState.getString(SAVE_PAYMENT_OPTION));

			// Passing false re-attaches the address adapter, re-sends the address to the server
			// and refreshes the Next button without overwriting the restored label texts.
			setData(addressList, false);

			// A pending result is sent to every method, the same way onActivityResult does, so a
			// payment flow that finished while the screen was gone still reaches its method.
			if (saveIntent != null) {
				for (PaymentMethod method : paymentMethodList) {
					method.handleResult(requestCode, resultCode, saveIntent);
				}
			}
		} else {
			// A fresh start fetches the addresses from the server.
			loadData();
		}

		setupPayOnlineDescriptionText();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(SAVE_ORDER_KEY, order);
		outState.putSerializable(SAVE_ORIGINAL_ORDER_KEY, originalOrder);
		if (addressList != null && !addressList.isEmpty()) {
			// Only the last address is stored, because it is the only one the screen uses.
			outState.putSerializable(SAVE_ADDRESS_KEY, addressList.get(addressList.size() - 1));
		}
		// Both are null when no radio is checked, and restorePaymentSelection then does nothing.
		outState.putString(SAVE_PAYMENT_METHOD, getSelectedPaymentMethod(paymentOptionsContainer));
		outState.putString(SAVE_PAYMENT_OPTION, getSelectedPaymentOption(paymentOptionsContainer));
		// The request and result codes are stored only while a result is pending, because they are
		// meaningless without the intent.
		if (saveIntent != null) {
			outState.putParcelable(SAVE_INTENT, saveIntent);
			outState.putInt(SAVE_REQUEST_CODE, requestCode);
			outState.putInt(SAVE_RESULT_CODE, resultCode);
		}
		outState.putParcelable(SAVE_YOUR_OFFER, new FieldSavedState(offerAmount.getText().toString(), offerAmount.getVisibility()));
		outState.putParcelable(SAVE_SHIPPING, new FieldSavedState(shippingAmount.getText().toString(), shippingAmount.getVisibility()));
		outState.putParcelable(SAVE_TOTAL_TO_PAY, new FieldSavedState(totalAmount.getText().toString(), totalAmount.getVisibility()));
		// The converted total stores its container's visibility rather than the text view's,
		// because onCreate restores the container.
		outState.putParcelable(SAVE_TOTAL_SGD, new FieldSavedState(totalConvertedAmount.getText().toString(), totalConvertedContainer.getVisibility()));
	}

	/**
	 * Parcelable pair of a label's text and visibility; writeToParcel writes the string and then
	 * the int, and the Parcel constructor must read them back in that same order.
	 */
	private static class FieldSavedState implements Parcelable {

		private final String text;
		private final int visibility;

		public FieldSavedState(String text, int visibility) {
			this.text = text;
			this.visibility = visibility;
		}

		protected FieldSavedState(Parcel in) {
			this.text = in.readString();
			this.visibility = in.readInt();
		}

		public String getText() {
			return text;
		}

		public int getVisibility() {
			return visibility;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
			dest.writeInt(visibility);
		}

		public static final Parcelable.Creator<FieldSavedState> CREATOR
				= new Parcelable.Creator<FieldSavedState>() {
			public FieldSavedState createFromParcel(Parcel in) {
				return new FieldSavedState(in);
			}

			public FieldSavedState[] newArray(int size) {
				return new FieldSavedState[size];
			}
		};
	}

	/**
	 * Builds the two payment methods once, passing the user's country to the first; the guard
	 * keeps an existing non-empty list.
	 */
	private void init() {
		if (paymentMethodList == null || paymentMethodList.size() <= 0) {
			paymentMethodList = new ArrayList<>();
			paymentMethodList.add(new PayPalPaymentMethod(this, this, Utils.getUserCountry(this)));
			paymentMethodList.add(new MolpayPaymentMethod(this, this));
		}
	}

	/**
	 * forcePopulate is true only from the user-info callbacks, so rows are built even after a
	 * failed load. removeAllViews keeps a second call from duplicating rows. Each row is tagged
	 * with its method id and each checkbox with its option string; getSelected and
	 * restorePaymentSelection read these two tags.
	 */
	private void populateData(boolean forcePopulate) {
		if (paymentMethodList != null && paymentMethodList.size() != 0) {
			if (!UserInfoManager.getInstance(this).hasUserInfo() && !forcePopulate) {
				setLoading(true);
				showData(false);
				loadUserInfo();
			} else {
				paymentOptionsContainer.removeAllViews();
				for (PaymentMethod method : paymentMethodList) {
					for (String option : method.getPaymentOptions(Utils.getUserCountry(this))) {
						View view = createPaymentOptionView(option);
						view.setTag(R.id.view_metas, method.getMethodId());
						paymentOptionsContainer.addView(view);
					}
				}
			}
		}
	}

	/**
	 * A row matches when its tag equals the method id and its checkbox tag equals the option;
	 * String.valueOf turns a missing tag into "null" instead of throwing. The Next button is
	 * refreshed by the setData call that follows in onCreate.
	 */
	private void restorePaymentSelection(String method, String option) {
		if (method == null || option == null) {
			return;
		}
		for (int i = 0; i < paymentOptionsContainer.getChildCount(); i++) {
			View row = paymentOptionsContainer.getChildAt(i);
			View checkbox = row.findViewById(R.id.checkbox);
			if (checkbox instanceof RadioButton && method.equals(String.valueOf(row.getTag(R.id.view_metas)))
					&& option.equals(String.valueOf(checkbox.getTag(R.id.view_metas)))) {
				((RadioButton) checkbox).setChecked(true);
			}
		}
	}

	/**
	 * The listener is registered before the request so the update result reaches
	 * onUserInfoLoadComplete or onUserInfoLoadFailed.
	 */
	private void loadUserInfo() {
		UserInfoManager.getInstance(this).registerListener(this);
		UserInfoManager.getInstance(this).requestUpdate(this);
	}

	private View createPaymentOptionView(final String option) {
		View result = LayoutInflater.from(this).inflate(R.layout.item_simple_checked_text, null);
		((TextView) result.findViewById(R.id.text)).setText(option);
		View checkbox = result.findViewById(R.id.checkbox);
		checkbox.setTag(R.id.view_metas, option);
		// Every row's checkbox has the same id, so the selection is restored by
		// restorePaymentSelection and not by the view state.
		checkbox.setSaveEnabled(false);
		// The checkbox does not take taps itself, so the row is the click target and onClick
		// handles the selection.
		checkbox.setClickable(false);
		result.setOnClickListener(this);
		return result;
	}

	/**
	 * A failed request is handled like an empty result: the address list shows an empty adapter,
	 * Next stays disabled, and updateValues still fills in the order amounts.
	 */
	private void loadData() {
		showData(false);
		setLoading(true);
		getWebService().getAddresses(Range.getDefault(), null, new DataRequestCallback<List<Address>>() {
			@Override
			public void onWebServiceResult(List<Address> result) {
				setLoading(false);
				showData(true);
				setData(result, true);
			}

			@Override
			public void onWebServiceException(Exception e) {
				onWebServiceResult(null);
			}
		});
	}

	/**
	 * Before paying for a collection, the bidding flow is fetched again. If it has a summary and a
	 * PaymentPaid message, payment already went through, so a dialog is shown and completePayment
	 * runs on dismiss instead of paying a second time. Otherwise processPayment runs. A null flow
	 * does nothing, and Retry calls this method again.
	 */
	private void checkActualBiddingFlow() {
		setLoading(true);
		getWebService().getBiddingFlow(collectionId, new ActivityDataRequestCallback<BiddingFlow>(this, this) {
			@Override
			public void onRetryClicked() {
				checkActualBiddingFlow();
			}

			@Override
			public void onHandledWebServiceResult(BiddingFlow flow) {
				if (flow != null) {
					List<Message> messages = null;
					if (flow.getCollection() != null) {
						messages = flow.getCollection().getMessages();
					}
					if (flow.hasSummary() && messages != null) {
						for (Message m : messages) {
							if (m instanceof Message.PaymentPaid) {
								MessageDialog dialog = MessageDialog.newInstance("Attention", "Transaction has been finished successfully");
								dialog.setOnDismissListener(new MessageDialog.DismissListener() {
									@Override
									public void onDismiss() {
										completePayment();
									}
								});
								dialog.show(getSupportFragmentManager(), MessageDialog.TAG);
								return;
							}
						}
					}
					processPayment();
				}
			}
		});
	}

    /**
     * With a null or empty list an empty adapter is shown; otherwise only the last address is
     * listed and sent to the server through updateOrderWith.
     */
    private void setData(List<Address> addressList, boolean updateValues) {
		this.addressList = addressList;
		if (addressList != null && addressList.size() != 0) {
			shippingAddressListView.setAdapter(new ShippingAddressListAdapter(this, Arrays.asList(addressList.get(addressList.size() - 1))));
			updateOrderWith(addressList.get(addressList.size() - 1));
		} else {
			shippingAddressListView.setAdapter(new ShippingAddressListAdapter(this));
		}
		updateNextAvailability();
		if (updateValues) {
			updateValues();
		}
	}

	/**
	 * Each label is the currency symbol plus the amount rounded to 2 decimal places.
	 */
	private void updateValues() {
		if (order != null) {
			String symbol = Utils.getCurrencySymbol(this, order.getCurrency());
			offerAmount.setText(symbol + com.obvafen.client.model.Utils.round(order.getNetAmount(), 2));
			shippingAmount.setText(symbol + com.obvafen.client.model.Utils.round(order.getShippingCost(), 2));
			totalAmount.setText(symbol + com.obvafen.client.model.Utils.round(order.getTotal(), 2));
		}
	}

	private void showCurrencyConvertMsg() {
		MessageDialog.newInstance(getString(R.string.payments_checkout_currency_conversion_title),
				getString(R.string.payments_checkout_currency_conversion_msg))
				.show(getSupportFragmentManager(), MessageDialog.TAG);
	}

	/**
	 * Next needs both a checked option and at least one address.
	 */
	private void updateNextAvailability() {
		nextButton.setEnabled(isPaymentOptionSelected() && addressList != null && addressList.size() > 0);
	}

	/**
	 * Expects order to be set. The update is fire-and-forget, and both its result and its error
	 * are ignored.
	 */
	private void updateOrderWith(Address address) {
		if (address != null) {
			WebService.getInstance(this).updateOrder(order.getOrderID(), address.getAddressID(),
					new DataRequestCallback<Void>() {
						@Override
						public void onWebServiceResult(Void result) {
						}
						@Override
						public void onWebServiceException(Exception e) {
						}
					});
		}
	}

	/**
	 * Runs only when the order currency differs from its conversion target, and shows the
	 * conversion dialog while the server computes the converted total.
	 */
	private void requestConvertTotal() {
		if (order != null && !order.getCurrency().equals(Currency.getCurrenyToConvertInto(this, order.getCurrency()))) {
			showData(false);
			setLoading(true);
			showCurrencyConvertMsg();
			getWebService().getOrderConvertedTotalRequest(order.getOrderID(), Currency.getCurrenyToConvertInto(this, order.getCurrency()), new ActivityDataRequestCallback<Price>(this, this) {
				@Override
				public void onRetryClicked() {
					requestConvertTotal();
				}

				@Override
				public void onHandledWebServiceResult(Price result) {
					setLoading(false);
					showData(true);
					// Calculate conversion
					if (result != null && order != null) {
						// The net share of the total goes to 4 places, half-up, and then scales
						// the converted total. Example: net 90, total 100, converted 75 gives
						// 0.9000 × 75 = 67.5 net and 75 − 67.5 = 7.5 shipping. A zero total makes
						// divide throw ArithmeticException.
						BigDecimal convertedNetAmount = order.getNetAmount().divide(order.getTotal(), 4, BigDecimal.ROUND_HALF_UP).multiply(result.getAmount());
						// Shipping is the remainder, so net plus shipping always equals the
						// converted total.
						BigDecimal convertedShipping = result.getAmount().subtract(convertedNetAmount);
						order.setTotal(result.getAmount());
						order.setNetAmount(convertedNetAmount);
						order.setShippingCost(convertedShipping);
						order.setCurrency(result.getCurrency());
						// Only the converted-total label is set; the offer and shipping labels
						// keep showing the original amounts.
						totalConvertedAmount.setText(Utils.getCurrencySymbol(getApplicationContext(), order.getCurrency()) + com.obvafen.client.model.Utils.round(order.getTotal(), 2));
						totalConvertedContainer.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Copies the four amount fields back from the launch copy and hides the converted total; does
	 * nothing if either order is null.
	 */
	private void abortConvertTotal() {
		if (order != null && originalOrder != null) {
			order.setTotal(originalOrder.getTotal());
			order.setNetAmount(originalOrder.getNetAmount());
			order.setShippingCost(originalOrder.getShippingCost());
			order.setCurrency(originalOrder.getCurrency());
			totalConvertedAmount.setText("");
			totalConvertedContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen with RESULT_OK and no extras, used when the payment was already recorded.
	 */
	public void completePayment() {
		setResult(RESULT_OK);
		finish();
	}

    /**
     * Any tap on the address list opens the address editor, pre-filled with the current address;
     * its result returns under code 9001.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
        if (parent.getAdapter() instanceof ShippingAddressListAdapter) {
            Intent intent = new Intent(this, AddShippingAddressActivity.class);
			if (addressList != null && addressList.size() > 0) {
				intent.putExtra("address", addressList.get(addressList.size() - 1));
			}
            startActivityForResult(intent, 9001);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9001 is the address editor: a returned address replaces the list and refreshes the
		// amounts, and a missing one reloads addresses from the server.
		if (requestCode == 9001) {
			if (data != null) {
				Address address = (Address) data.getSerializableExtra("result_address");
				if (address != null) {
					List<Address> newAddress = new ArrayList<>(1);
					newAddress.add(address);
					setData(newAddress, true);
					return;
				}
			}
			loadData();
		} else {
			// Every other result is stored for replay after recreation and passed to every payment
			// method.
			if (paymentMethodList != null) {
				saveIntent = data;
				this.resultCode = resultCode;
				this.requestCode = requestCode;
				for (PaymentMethod method : paymentMethodList) {
					method.handleResult(requestCode, resultCode, data);
				}
			}

		}
	}

	@Override
	public void onClick(View view) {
		// Without a collection id, Next pays at once; otherwise checkActualBiddingFlow decides
		// whether payment is still needed.
		if (view.getId() == R.id.btn_next) {
			if (TextUtils.isEmpty(collectionId)) {
				processPayment();
			} else {
				checkActualBiddingFlow();
			}
		} else if (view.getId() == R.id.payment_option) {
			selectPaymentOption(view);
		} else if (view.getId() == R.id.checkbox) {
			// A checkbox tap selects its parent row.
			selectPaymentOption((View) view.getParent());
		} else if (view.getId() == R.id.pay_online_description_text) {
			HelpScreenActivity.showHelpScreen(this, "purchasing");
		}
	}

	private String getSelectedPaymentMethod(ViewGroup parent) {
		return getSelected(parent, false);
	}

	private String getSelectedPaymentOption(ViewGroup parent) {
		return getSelected(parent, true);
	}

	/**
	 * Walks the view tree depth-first and uses the first checked RadioButton. With optionsOnly it
	 * returns the checkbox's option tag, otherwise the parent row's method id. Any exception, such
	 * as a NullPointerException from a missing tag, is caught and null is returned.
	 */
	private String getSelected(ViewGroup parent, boolean optionsOnly) {
		try {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View view = parent.getChildAt(i);
				if (view instanceof ViewGroup) {
					String result = getSelected((ViewGroup) view, optionsOnly);
					if (!TextUtils.isEmpty(result)) {
						return result;
					}
				} else {
					if (view instanceof RadioButton) {
						if (((RadioButton) view).isChecked()) {
							if (optionsOnly) {
								return view.getTag(R.id.view_metas).toString();
							}
							return ((View) view.getParent()).getTag(R.id.view_metas).toString();
						}
					}
				}
			}
		} catch (Exception exc) {

		}

		return null;
	}

	private boolean isPaymentOptionSelected() {
		return !TextUtils.isEmpty(getSelectedPaymentMethod(paymentOptionsContainer));
	}

	/**
	 * Needs an order and an address, otherwise a toast asks for an address. All radios are
	 * unchecked before this row's is checked, so only one stays selected.
	 */
	private void selectPaymentOption(View option) {
		if (order != null) {
			if (addressList != null && addressList.size() != 0) {
				unselectAllPaymentOptions(paymentOptionsContainer);
				((RadioButton) option.findViewById(R.id.checkbox)).setChecked(true);
				updateNextAvailability();
				String selectedMethod = option.getTag(R.id.view_metas).toString();
				for (PaymentMethod method : paymentMethodList) {
					if (method.getMethodId().equals(selectedMethod)) {
						// Converts when the method asks for conversion and the currency differs
						// from its target, and restores the original amounts when the method does
						// not convert and the currency already equals the target computed for it.
						if (method.shouldConvertCurrency() && !order.getCurrency().equals(Currency.getCurrenyToConvertInto(this, order.getCurrency()))) {
							requestConvertTotal();
						} else if (!method.shouldConvertCurrency() && order.getCurrency().equals(Currency.getCurrenyToConvertInto(this, order.getCurrency()))) {
							abortConvertTotal();
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.payments_checkout_select_address, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Recurses into nested groups so radios at any depth are unchecked.
	 */
	private void unselectAllPaymentOptions(ViewGroup paymentOptionContainer) {
		for (int i = 0; i < paymentOptionContainer.getChildCount(); i ++) {
			View child = paymentOptionContainer.getChildAt(i);
			if (child instanceof ViewGroup) {
				unselectAllPaymentOptions((ViewGroup) child);
			} else if (child instanceof RadioButton) {
				((RadioButton) child).setChecked(false);
			}
		}
	}

	/**
	 * Reads the method id and option from the checked radio; both are null when nothing is
	 * selected.
	 */
	private void processPayment() {
		String method = getSelectedPaymentMethod(paymentOptionsContainer);
		String option = getSelectedPaymentOption(paymentOptionsContainer);
		processPayment(method, option);
	}

	/**
	 * Hands the order and the last address to the method whose id matches. The loading view stays
	 * up until that method calls onPaymentResult or onPaymentError.
	 */
	private void processPayment(String paymentMethod, String paymentOption) {
		if (addressList != null && addressList.size() != 0 && order != null) {
			setLoading(true);
			showData(false);
			for (PaymentMethod pm : paymentMethodList) {
				if (pm.getMethodId().equals(paymentMethod)) {
					pm.processPayment(paymentOption, addressList.get(addressList.size() - 1), order);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Home behaves like Back and sets no result, so the caller gets the default cancel
			// result.
			case android.R.id.home:
				super.onBackPressed();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}


	@Override
	public void onPaymentResult(final OrderPaidParameters params, final String gateway, String paymentResult, final int optionalResultCode) {
		// Fills the gateway's parameters with the order id, raw response, gateway name and address
		// id, then marks the order paid on the server. This runs only while an order and an
		// address are present.
		if (order != null && addressList != null && addressList.size() != 0) {

			// Reset to prevent payment results being handled again in case of activity recreated
			this.saveIntent = null;
			this.resultCode = -100;
			this.requestCode = -100;

            String addressID = addressList.get(addressList.size() - 1).getAddressID();
            params.setOrderId(order.getOrderID());
            params.setGatewayRawResponse(paymentResult);
            params.setGateway(gateway);
            params.setShippingAddressID(addressID);

			AppEventManager.getInstance().createEvent(R.string.analytics_event_made_order, this);

			getWebService().setOrderPaid(params, new DataRequestCallback<Void>() {
				@Override
				public void onWebServiceResult(Void result) {
					Intent intent = new Intent();
					intent.putExtra(BUNDLE_KEY_PAYMENT_METHOD, params.getGateway());
					// The pending flag is true only when optionalResultCode equals 22.
					intent.putExtra(BUNDLE_KEY_PAYMENT_PENDING, optionalResultCode == 22);
					setResult(RESULT_OK, intent);
					finish();
				}

				@Override
				public void onWebServiceException(Exception e) {
					// On failure the parameters are queued with PaymentProcessingManager for
					// later, and the screen still finishes with RESULT_OK.
					PaymentProcessingManager.getInstance(getApplicationContext()).addForPostProcess(params);
					onWebServiceResult(null);
				}
			});
		}
	}

	/**
	 * Makes the screen usable again; a toast is shown only for a non-empty error.
	 */
	@Override
	public void onPaymentError(String error) {
		setLoading(false);
		showData(true);
		if (!TextUtils.isEmpty(error)) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFirstPartComplete() {
	}

	/**
	 * Both callbacks force the rows to be built, so a failed user-info load still shows the
	 * payment options.
	 */
	@Override
	public void onUserInfoLoadFailed() {
		populateData(true);
	}

	@Override
	public void onUserInfoLoadComplete() {
		populateData(true);
	}
	
	/**
	 * Reads the country from the stored user profile; SG and MY each insert their own string into
	 * the HTML description, while PH and every other country use the shared default. Tapping the
	 * text opens the purchasing help screen through onClick.
	 */
	private void setupPayOnlineDescriptionText() {

		TextView payOnlineTextView = (TextView) findViewById(R.id.pay_online_description_text);
		String userCountry = UserInfoManager.getInstance(CheckoutActivity.this).getUserProfile().getUser().getCountry();

		switch (userCountry) {
			case "SG":
				payOnlineTextView.setText(Html.fromHtml(getString(R.string.bidding_activity_pay_online_description,
						getString(R.string.bidding_activity_pay_online_description_sg))));
				break;
			case "MY":
				payOnlineTextView.setText(Html.fromHtml(getString(R.string.bidding_activity_pay_online_description,
						getString(R.string.bidding_activity_pay_online_description_my))));
				break;
			case "PH":
			default:
				payOnlineTextView.setText(Html.fromHtml(getString(R.string.bidding_activity_pay_online_description,
						getString(R.string.bidding_activity_pay_online_description_all))));
				break;
		}

		payOnlineTextView.setOnClickListener(this);
	}

}
