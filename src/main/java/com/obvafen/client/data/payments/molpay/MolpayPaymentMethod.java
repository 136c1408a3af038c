/*
 * Drives a MOLPay checkout. It fetches merchant account details from the web service, builds a
 * settings map from them, the order and the user profile, and launches MOLPayActivity for a
 * result. processPayment stores its arguments and, if the details are not loaded yet, flags the
 * request and calls initialize, whose callback re-enters processPayment or reports an error.
 * handleResult parses the returned transactionResult JSON and forwards either a payment result or
 * an error to the listener. getPaymentOptions fills the label-to-channel map that processPayment
 * uses to choose mp_channel.
 */
package com.obvafen.client.data.payments.molpay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obvafen.client.R;
import com.obvafen.client.data.payments.AbstractPaymentMethod;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.MolpayAccountDetails;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.molpay.molpayxdk.MOLPayActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes object that handles Molpay payment method.
 */
public class MolpayPaymentMethod extends AbstractPaymentMethod
{
	/**
	 * Status code that checkResponseStatus treats as a failed transaction; any other code, or a
	 * missing one, passes that check.
	 */
	private static final int MOLPAY_STATUS_CODE_FAILURE = 11;
    /** Values of MOLPAY_STATUS_CODE_* constants correspond to response from MOLPAY SDK */
    public static final int MOLPAY_STATUS_CODE_PENDING = 22;

    public  static final int REQUEST_CODE_PROCESS_PAYMENT = 15502;

    private static final String MOLPAY_PARAMETER_BUNDLE = "bundle";
    private static final String MOLPAY_PARAMETER_CHANNEL = "channel";
    private static final String MOLPAY_PARAMETER_STATUS_CODE = "status_code";

    private MolpayAccountDetails accountDetails;
    /**
     * Set while an account-details request is outstanding, so repeated initialize calls do not
     * start another one.
     */
    private volatile boolean initInProgress;
    /**
     * Set when processPayment had to wait for account details; the details callback consumes it.
     */
    private boolean processRequested;
    private Address address;
    private Order order;
    private String paymentOption;
    
    /**
     * Maps an option label to a MOLPay channel and is filled lazily by getPaymentOptions; while it
     * is null, processPayment uses "multi".
     */
    private Map<String, String> paymentOptions;

    private static final int MOLPAY_STATUSCODE_FAILED = 11;

    /**
     * Constructor.
     *
     * @param context     context
     * @param listener    payment method callbacks
     */
    public MolpayPaymentMethod(final Activity context, final PaymentMethodCallbacks listener)
    {
        // The superclass constructor calls initialize(), so the account-details request starts as
        // soon as the object is built.
        super(context, listener);
    }

    @Override
    public boolean shouldConvertCurrency()
    {
        return false;
    }

    @Override
    public synchronized void initialize() {
        // Skips the request when details are cached or a request is in flight; a null result
        // clears initInProgress and leaves accountDetails null, so a later call retries.
        if (accountDetails == null && !initInProgress)
        {
            initInProgress = true;
            final WebService webService = WebService.getInstance(context);
            webService.getMolpayAccountDetails(new DataRequestCallback<MolpayAccountDetails>()
            {
                @Override
                public void onWebServiceResult(MolpayAccountDetails result)
                {
                    accountDetails = result;
                    initInProgress = false;
                    // Resumes checkout only if processPayment asked for it while the details were
                    // missing; a null result becomes a listener error with no message.
                    if (processRequested)
                    {
                        if (result == null)
                        {
                            processRequested = false;
                            reportPaymentError(0);
                        }
                        else
                        {
                            processPayment(paymentOption, address, order);
                        }
                    }

                }

                @Override
                public void onWebServiceException(Exception e)
                {
                    // A failure is treated like an empty result, so the same reset and error path
                    // runs.
                    onWebServiceResult(null);
                }
            });
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, final Intent data)
    {
        // 9999 is the request code processPayment uses to start MOLPayActivity; results for other
        // codes are ignored.
        if (requestCode == 9999)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null && data.getExtras() != null && data.hasExtra("transactionResult"))
                {
                    try {
                        final JSONObject obj = new JSONObject(data.getStringExtra("transactionResult"));
                        // A status code of 11 is reported as an error, and any other code,
                        // including pending, goes to onPaymentResult with the raw JSON string.
                        if (!checkResponseStatus(obj)) {
                        	reportPaymentError(0);
                        } else {
	                    	final OrderPaidParameters parameters = new OrderPaidParameters();
	                        if (obj.has(MOLPAY_PARAMETER_CHANNEL))
	                        {
	                            parameters.setMolpayChannel(obj.getString(MOLPAY_PARAMETER_CHANNEL));
	                        }
	
	                        // getInt throws if status_code is absent, which lands in the catch and
	                        // reports an error.
	                        listener.onPaymentResult(parameters, getMethodId(), data.getStringExtra("transactionResult"),
	                                obj.getInt(MOLPAY_PARAMETER_STATUS_CODE));
                        }
                    } catch (JSONException e) {
                        reportPaymentError(0);
                    }
                    
                }
                else
                {
                    reportPaymentError(0);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // A cancel and missing data both send a null message; only an unexpected result
                // code uses the common error string.
                reportPaymentError(0);
            }
            else
            {
                reportPaymentError(R.string.payments_checkout_common_error);
            }
        }
    }

    
    private boolean checkResponseStatus(JSONObject obj) {
		try {
			// A non-integer status_code throws here, is printed, and the method returns true;
			// handleResult's later getInt then fails and reports an error.
			if (obj.has(MOLPAY_PARAMETER_STATUS_CODE) && obj.getInt(MOLPAY_PARAMETER_STATUS_CODE) == MOLPAY_STATUS_CODE_FAILURE)
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		return true;
	}

	@Override
    public void processPayment(String paymentOption, Address address, Order order)
    {
        this.address = address;
        this.order = order;
        this.paymentOption = paymentOption;
        // Without details, keep the arguments and let the initialize callback call this method
        // again.
        if (accountDetails == null)
        {
            processRequested = true;
            initialize();
        }
        else
        {
            processRequested = false;
            // Order and context must be present; otherwise the listener gets an error with a null
            // message.
            if (accountDetails != null && order != null && context != null)
            {
                final Intent magikIntent = new Intent(context, MOLPayActivity.class);

                final HashMap<String,Object> molpaySettingsMap = new HashMap<String, Object>();
                molpaySettingsMap.put("mp_username", accountDetails.getUserName());
                molpaySettingsMap.put("mp_password", accountDetails.getPassword());
                molpaySettingsMap.put("mp_merchant_ID", accountDetails.getMerchantId());
                molpaySettingsMap.put("mp_app_name", accountDetails.getAppName());
                molpaySettingsMap.put("mp_verification_key", accountDetails.getVerifyKey());
   
                molpaySettingsMap.put("mp_order_ID", order.getOrderNumber());
                molpaySettingsMap.put("mp_amount", order.getTotal().toString());
                molpaySettingsMap.put("mp_currency", order.getCurrency());
                molpaySettingsMap.put("mp_country", Utils.getUserCountry(context));

                String chn;
                // Options unknown to the map fall back to "multi"; for example, the seven eleven
                // label maps to "cash" only after getPaymentOptions has filled the map for a
                // country where that option is enabled.
                if (TextUtils.isEmpty(paymentOption) || paymentOptions == null
                		|| !paymentOptions.containsKey(paymentOption)) {
                	chn = "multi";
                } else {
                	chn = paymentOptions.get(paymentOption);
                }
                molpaySettingsMap.put("mp_channel", chn);              

                molpaySettingsMap.put("mp_bill_description", prepareDescription(order.getItem().getName()));
                // The bill name is the account username when user info exists, else empty; the
                // email needs a profile with a non-empty email.
                molpaySettingsMap.put("mp_bill_name", UserInfoManager.getInstance(context).hasUserInfo()
                        ? UserInfoManager.getInstance(context).getUserProfile().getUser().getUsername() : "");
                
                molpaySettingsMap.put("mp_bill_email", !UserInfoManager.getInstance(context).hasProfile() ||
                		TextUtils.isEmpty(UserInfoManager.getInstance(context).getUserProfile().getEmail()) ? 
                		"" : UserInfoManager.getInstance(context).getUserProfile().getEmail());

                molpaySettingsMap.put("mp_bill_mobile", getUserMobilePhone());
                molpaySettingsMap.put("mp_editing_enabled", false);

                magikIntent.putExtra("paymentDetails", molpaySettingsMap);
                // The result returns through handleResult with this same request code.
                context.startActivityForResult(magikIntent, 9999);
            }
            else
                reportPaymentError(0);
        }
    }
    
    private String prepareDescription(String descr) {
    	// Strips single quotes from the item name; a null or empty name is returned unchanged.
    	return TextUtils.isEmpty(descr) ? descr : descr.replace("'", "");
    }
    
    private String getUserMobilePhone() {
    	// Prefers the address phone, then the profile mobile number, else an empty string.
    	return (address != null && !TextUtils.isEmpty(address.getPhone()))
        		? address.getPhone()
        		: (UserInfoManager.getInstance(context).hasProfile() && !TextUtils.isEmpty(UserInfoManager.getInstance(context).getUserProfile().getMobilePhone()))
        		? UserInfoManager.getInstance(context).getUserProfile().getMobilePhone() : new String();
    }
    
    @Override
    public List<String> getPaymentOptions(String country) {
    	// An empty country yields an empty list and leaves the cached map untouched.
    	if (TextUtils.isEmpty(country)) {
    		return new ArrayList<String>();
    	} 
    	
		// The map is cached after the first non-empty build, so a later call with another country
		// returns the first country's options; an empty build is recomputed on the next call.
		if (paymentOptions != null && paymentOptions.size() > 0) {
			return new ArrayList<String>(paymentOptions.keySet());
		}
    	
		paymentOptions = new LinkedHashMap<String, String>();
		if (context != null) {
			// For "MY" both online banking ("multi") and seven eleven ("cash") qualify, in that
			// order; for "SG" neither does, which gives an empty list.
			if (isPaymentMethodEnabledForCountry(context.getString(R.string.payments_checkout_pay_method_online_banking), country)) {
				paymentOptions.put(context.getString(R.string.payments_checkout_pay_method_online_banking), "multi");
			}
		}
		if (context != null) {
			if (isPaymentMethodEnabledForCountry(context.getString(R.string.payments_checkout_pay_method_seven_eleven), country)) {
				paymentOptions.put(context.getString(R.string.payments_checkout_pay_method_seven_eleven), "cash");
			}
		}
    	return new ArrayList<String>(paymentOptions.keySet());
    	
    }
    
    private void reportPaymentError(final int errMsgRes)
    {
        if (listener != null)
        {
            // A resource id of 0 means no specific message, so the listener receives null.
            if (context != null && errMsgRes > 0)
            {
                listener.onPaymentError(context.getString(errMsgRes));
            }
            else
            {
                listener.onPaymentError(null);
            }
        }
    }

    @Override
    public String getMethodId()
    {
        // Passed as the paymentProcessor argument of onPaymentResult.
        return "molpay";
    }
}
