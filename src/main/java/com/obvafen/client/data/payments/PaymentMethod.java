package com.obvafen.client.data.payments;

import android.content.Intent;

import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.Order;

import java.util.List;

/**
 * This interface describes a payment method.
 */
public interface PaymentMethod
{
    /**
     * Indicates whether payment method must convert currency or not.
     *
     * @return true if currency for payment method should be converted and false if not
     */
    public boolean shouldConvertCurrency();

    /**
     * Initializes payment method.
     */
    public void initialize();

    /**
     * Requests payment method to handle result of payment processing.
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        corresponding data
     */
    public void handleResult(int requestCode, int resultCode, Intent data);

    /**
     * Processes payment as defined by payment method.
     *
     * @param paymentOption payment option
     * @param address       address
     * @param order         order
     */
    public void processPayment(String paymentOption, Address address, Order order);
    
    /**
     * Get list of available payment options for selected payment method
     * 
     * @param country country code
     * @return options list
     */
    public List<String> getPaymentOptions(String country);

    /**
     * Gets identifier of payment method.
     *
     * @return identifier of payment method
     */
    public String getMethodId();
}
