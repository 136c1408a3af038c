/*
 * Holds the identifier strings for the MolPay and PayPal gateways; not instantiable.
 */
package com.obvafen.client.model.payment;

public final class PaymentGateway {

    public static final String MOLPAY = "molpay";
    public static final String PAYPAL = "paypalMSDK";

    private PaymentGateway() {
    }
}
