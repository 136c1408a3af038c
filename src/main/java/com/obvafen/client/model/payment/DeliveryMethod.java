/*
 * Holds the two delivery method strings, shipping and meetup; not instantiable.
 */
package com.obvafen.client.model.payment;

public final class DeliveryMethod {

    public static final String SHIPPING = "shipping";
    public static final String MEETUP = "meetup";

    private DeliveryMethod() {
    }
}
