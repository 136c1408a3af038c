package com.obvafen.client.model.payment;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The optional "addressFilter" of 1/addresses. No screen narrows the list, so it carries no
 * criteria.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressFilter extends AbstractModel {
}
