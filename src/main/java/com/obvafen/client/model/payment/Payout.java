package com.obvafen.client.model.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A withdrawal of the balance. The client only checks that one came back; it reads no fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payout {
}
