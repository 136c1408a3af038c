/*
 * A Jackson bean for a paged item response; keys it does not declare are skipped.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of items: {"itemMetas": [...], "total": n}, total being the count over all pages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemMetaList {

    /**
     * Null when the response has no itemMetas key, so callers must check it before iterating.
     */
    private List<ItemMeta> itemMetas;
    /**
     * 0 when absent; more items remain while the count loaded so far is below this, e.g. 30 loaded
     * of 75.
     */
    private int total;

    @JsonProperty("itemMetas")
    public List<ItemMeta> getItemMetas() {
        return itemMetas;
    }

    @JsonProperty("itemMetas")
    public void setItemMetas(List<ItemMeta> itemMetas) {
        this.itemMetas = itemMetas;
    }

    @JsonProperty("total")
    public int getTotal() {
        return total;
    }

    @JsonProperty("total")
    public void setTotal(int total) {
        this.total = total;
    }
}
