package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A {"min", "max"} range of decimal numbers in a search (the discount). An unset bound stays null
 * and is left out of the JSON, so the range is open on that side.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FloatRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Float min;
    private Float max;

    @JsonProperty("min")
    public Float getMin() {
        return min;
    }

    @JsonProperty("min")
    public void setMin(Float min) {
        this.min = min;
    }

    @JsonProperty("max")
    public Float getMax() {
        return max;
    }

    @JsonProperty("max")
    public void setMax(Float max) {
        this.max = max;
    }
}
