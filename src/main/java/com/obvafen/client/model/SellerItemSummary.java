package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An entry of the seller's selling summary. The client reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SellerItemSummary {
}
