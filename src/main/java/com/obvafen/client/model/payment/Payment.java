package com.obvafen.client.model.payment;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The optional "payment" part of the order cancel, decline and refund calls, sent as its JSON
 * text. It carries no fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment extends AbstractModel {
}
