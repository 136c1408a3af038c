/*
 * String constants for a seller, buyer or all-inclusive viewpoint.
 */
package com.obvafen.client.model;

public final class Perspective {
    public static final String SELLER = "seller";
    public static final String BUYER = "buyer";
    public static final String ALL = "all";
}
