package com.obvafen.client.model.payment;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "orderFilter" of 1/orders, sent as its JSON text. It carries no criteria.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderFilter extends AbstractModel {
}
