/*
 * Runs a checkout through the PayPal Android SDK. processPayment saves the address, order and
 * option. If no PayPalConfiguration exists yet, it flags the request and calls initialize, which
 * builds the configuration in createPaypalConfig from a cached client id or from one fetched
 * through WebService. Once the configuration exists, initialize starts PayPalService with it and
 * replays the saved request, and processPayment then launches PaymentActivity. The activity's
 * result must be passed to handleResult, which hands the confirmation JSON or an error to the
 * listener.
 */
package com.obvafen.client.data.payments.paypal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obvafen.client.BuildConstants;
import com.obvafen.client.R;
import com.obvafen.client.data.payments.AbstractPaymentMethod;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PayPalPaymentMethod extends AbstractPaymentMethod {

    /**
     * Request code for PaymentActivity; handleResult treats only results carrying this code as
     * payment results.
     */
    public static final int REQUEST_CODE_PROCESS_PAYMENT = 15501;

    private String clientId;
    private PayPalConfiguration config;
    private List<String> paymentOptions;
    /**
     * Set when processPayment has to wait for the configuration; initialize then replays the saved
     * address, order and option.
     */
    private boolean processRequested;
    /**
     * Reentry guard for initialize; volatile because the web service failure callback also writes
     * it.
     */
    private volatile boolean initInProgress;
    private Address address;
    private Order order;
    private String paymentOption;

    public PayPalPaymentMethod(Activity activity, PaymentMethodCallbacks listener, String country) {
        super(activity,listener,country);
    }

    @Override
    public boolean shouldConvertCurrency() {
        return true;
    }

    @Override
    public synchronized void initialize() {
        if (initInProgress) {
            return;
        }
        initInProgress = true;
        // The guard is cleared before createPaypalConfig because that method calls initialize
        // again once it has a configuration, and a set guard would make that nested call return at
        // once. Java monitors are reentrant, so the nested synchronized call on the same thread
        // does not block.
        if (config == null) {
            initInProgress = false;
            createPaypalConfig();
        } else {
            Intent intent = new Intent(context, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            context.startService(intent);
            initInProgress = false;
            // Replays a payment that arrived before the configuration existed; config is now set,
            // so processPayment takes its launch branch.
            if (processRequested) {
                processPayment(paymentOption, address, order);
            }
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PROCESS_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a confirmation extra reports nothing to the listener.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        listener.onPaymentResult(new OrderPaidParameters(), getMethodId(), confirm.toJSONObject().toString(), -99);
                    } catch (final Exception ignore) {}
                }
            } else {
                // A user cancel passes 0, which reportPaymentError turns into a null message; any
                // other failure code gets the common checkout error text.
                if (resultCode == Activity.RESULT_CANCELED)
                    reportPaymentError(0);
                else
                    reportPaymentError(R.string.payments_checkout_common_error);
            }
        } else {
            // Results with any other request code clear the user data PayPalService keeps.
            clearUserData(context.getApplicationContext());
        }
    }

    /**
     * Sends a null message when the resource id is 0 or there is no context, otherwise the
     * resolved string; with no listener nothing is sent.
     */
    private void reportPaymentError(int errMsgRes) {
        if (listener != null)
            if ( context != null && errMsgRes > 0 )
                listener.onPaymentError(context.getString(errMsgRes) );
            else
                listener.onPaymentError(null);
    }

    @Override
    public void processPayment(String paymentOption, Address address, Order order) {
        this.address = address;
        this.order = order;
        this.paymentOption = paymentOption;
        if (config == null) {
            processRequested = true;
            initialize();
        } else {
            processRequested = false;
            // The total goes through String.valueOf so BigDecimal gets the printed decimal: a
            // double 19.99 stays 19.99 instead of the long binary expansion new BigDecimal(double)
            // gives. The item name is the description and the intent is an immediate sale.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(String.valueOf(order.getTotal())), order.getCurrency(), order.getItem().getName(), PayPalPayment.PAYMENT_INTENT_SALE);
            payment.invoiceNumber(order.getOrderNumber());

            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            context.startActivityForResult(intent, REQUEST_CODE_PROCESS_PAYMENT);
        }
    }

    @Override
    public List<String> getPaymentOptions(String countryCode) {
        // A non-empty list is cached and returned unchanged for any later countryCode; an empty
        // list is rebuilt on the next call.
        if (paymentOptions != null && paymentOptions.size() > 0) {
            return paymentOptions;
        }

        paymentOptions = new ArrayList<String>();
        // Credit card is checked before PayPal, so when both are enabled they appear in that
        // order; with no context the list stays empty.
        if (context != null) {
            if (isPaymentMethodEnabledForCountry(context.getString(R.string.payments_checkout_pay_method_credit_card), countryCode)) {
                paymentOptions.add(context.getString(R.string.payments_checkout_pay_method_credit_card));
            }

            if (isPaymentMethodEnabledForCountry(context.getString(R.string.payments_checkout_pay_method_paypal), countryCode)) {
                paymentOptions.add(context.getString(R.string.payments_checkout_pay_method_paypal));
            }
        }
        return paymentOptions;
    }

    private synchronized void createPaypalConfig() {
        // Fills paymentOptions first, because acceptCreditCards below is true only when the credit
        // card option is enabled for the country.
        if (country != null)
            getPaymentOptions(country);
        // With a cached client id the configuration is built and initialize re-entered
        // synchronously; otherwise the id is fetched and the same build runs in the callback.
        if (!TextUtils.isEmpty(clientId)) {
            config = new PayPalConfiguration()
                    .environment(BuildConstants.getPaypalConfiguration())
                    .rememberUser(false)
                    .acceptCreditCards(paymentOptions.contains(context.getString(R.string.payments_checkout_pay_method_credit_card)))
                    .clientId(clientId);
            initialize();
        } else {
            WebService.getInstance(context).getPaypalAccountDetails(new DataRequestCallback<String>() {
                @Override
                public void onWebServiceResult(String result) {
                    // An empty result leaves config null, so the next processPayment starts the
                    // whole sequence again.
                    if (!TextUtils.isEmpty(result)) {
                        clientId = result;
                        config = new PayPalConfiguration()
                                .environment(BuildConstants.getPaypalConfiguration())
                                .rememberUser(false)
                                .acceptCreditCards(paymentOptions.contains(context.getString(R.string.payments_checkout_pay_method_credit_card)))
                                .clientId(clientId);
                        initialize();
                    }
                }

                @Override
                public void onWebServiceException(Exception exception) {
                    initInProgress = false;
                }
            });
        }
    }

    @Override
    public String getMethodId() {
        return "paypalMSDK";
    }

    public static void clearUserData(Context context) {
        PayPalService.clearAllUserData(context);
    }
}
