package com.obvafen.client.model.sell;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The answer of 1/sizes: the sizes offered for a subcategory, {"sizes": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SizesWrapper {

    private List<Size> sizes;

    @JsonProperty("sizes")
    public List<Size> getSizes() {
        return sizes;
    }

    @JsonProperty("sizes")
    public void setSizes(List<Size> sizes) {
        this.sizes = sizes;
    }
}
