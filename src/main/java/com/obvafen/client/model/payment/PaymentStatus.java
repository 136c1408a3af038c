/*
 * Holds the paid and declined payment status strings; not instantiable.
 */
package com.obvafen.client.model.payment;

public final class PaymentStatus {
    public static final String PAID = "paid";
    public static final String DECLINED = "declined";

    private PaymentStatus() {
    }
}
