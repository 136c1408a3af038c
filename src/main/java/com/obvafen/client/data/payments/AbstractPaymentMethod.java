/*
 * Base for payment methods that holds the activity, the callbacks, an optional country, and a
 * table of the countries each payment-option label may be used in. Both constructors build that
 * table from the activity's string resources and then call the subclass's initialize(), so that
 * hook runs before any subclass constructor body. Subclasses ask isPaymentMethodEnabledForCountry
 * whether an option label is allowed for a country code.
 */
package com.obvafen.client.data.payments;

import android.app.Activity;

import com.obvafen.client.R;
import com.obvafen.client.model.payment.OrderPaidParameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractPaymentMethod implements PaymentMethod {
	
	private static final String FILTER_ALL = "ALL";
	private static final String FILTER_NONE = "NONE";
	/**
	 * Keyed by the localized option label; each entry maps "whitelisted" and "blacklisted" to
	 * country codes or the ALL and NONE markers.
	 */
	private final HashMap<String, HashMap<String, List<String>>> SUPPORTED_METHODS_COUNTRIES;
	
	protected Activity context;
	
	protected PaymentMethodCallbacks listener;
	
	protected String country;
	
	/**
	 * Keys come from the activity's strings, so lookups must pass the same getString results; a
	 * label with no entry counts as disabled.
	 */
	private HashMap<String, HashMap<String, List<String>>> getSupportedMethodsCountries(final Activity activity) {
		
		HashMap<String, HashMap<String, List<String>>> s = new HashMap<String, HashMap<String, List<String>>>() {{
			put(activity.getString(R.string.payments_checkout_pay_method_credit_card), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList("SG"));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			put(activity.getString(R.string.payments_checkout_pay_method_paypal), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList(FILTER_ALL));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			put(activity.getString(R.string.payments_checkout_pay_method_online_banking), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList("MY"));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			put(activity.getString(R.string.payments_checkout_pay_method_seven_eleven), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList("MY"));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			// A whitelist holding only NONE admits no country code other than the literal string
			// "NONE", so bank transfer, convenience store and points are off for real codes.
			put(activity.getString(R.string.payments_checkout_pay_method_bank_transfer), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList(FILTER_NONE));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			put(activity.getString(R.string.payments_checkout_pay_method_convenience_store), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList(FILTER_NONE));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
			put(activity.getString(R.string.payments_checkout_pay_method_points), new HashMap<String, List<String>>() {{
					put("whitelisted", Arrays.asList(FILTER_NONE));
					put("blacklisted", Arrays.asList(FILTER_NONE));
				}});
		}};
		return s;
	}
	
	public AbstractPaymentMethod(final Activity context, final PaymentMethodCallbacks listener) {
		this.context = context;
		this.listener = listener;
		// Built before initialize() so the table exists by the time the subclass hook runs.
		SUPPORTED_METHODS_COUNTRIES = getSupportedMethodsCountries(context);
		initialize();
	}
	
	public AbstractPaymentMethod(final Activity context, final PaymentMethodCallbacks listener, final String country) {
		this.country = country;
		this.context = context;
		this.listener = listener;
		SUPPORTED_METHODS_COUNTRIES = getSupportedMethodsCountries(context);
		initialize();
	}
	
	/**
	 * Enabled means the code or ALL is whitelisted and neither the code nor ALL is blacklisted.
	 * For example, the PayPal label with "MY" is true through ALL, while the credit card label
	 * with "MY" is false because only "SG" is listed. Unknown labels return false.
	 */
	protected boolean isPaymentMethodEnabledForCountry(String methodOption, String code) {
		boolean flag = false;
		HashMap<String, List<String>> methodCountries = SUPPORTED_METHODS_COUNTRIES.get(methodOption);
		if (methodCountries != null) {
			flag = (methodCountries.get("whitelisted").contains(code) || 
					methodCountries.get("whitelisted").contains(FILTER_ALL)) && 
					(!methodCountries.get("blacklisted").contains(code) &&
					!methodCountries.get("blacklisted").contains(FILTER_ALL));
		}
		return flag;
	}

	/**
	 * Implemented by the screen using a payment method: a result carries the parsed parameters,
	 * the processor id, the raw result string and the status code, and an error carries a message
	 * or null.
	 */
	public interface PaymentMethodCallbacks {

		public void onPaymentResult(OrderPaidParameters parameters, String paymentProcessor, String result, int statusCode);

		public void onPaymentError(String error);
	}
}
