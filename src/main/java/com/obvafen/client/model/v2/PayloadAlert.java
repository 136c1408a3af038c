package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An alert payload carrying the alert's properties, e.g. the amount and currency of a payment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadAlert {

    private AlertProperties properties;

    @JsonProperty("properties")
    public AlertProperties getProperties() {
        return properties;
    }

    @JsonProperty("properties")
    public void setProperties(AlertProperties properties) {
        this.properties = properties;
    }
}
