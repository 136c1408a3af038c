/*
 * Category with an added marketplace id; equality still compares only the inherited category
 * field.
 */
package com.obvafen.client.model.categories;

public class MarketplaceCategory extends Category {

    private String marketplaceId;

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public void setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
    }
}
