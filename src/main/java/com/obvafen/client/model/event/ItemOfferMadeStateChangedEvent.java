/*
 * Event carrying an item id and whether an offer is now made on it, in public fields.
 */
package com.obvafen.client.model.event;

public class ItemOfferMadeStateChangedEvent {
    public boolean isOfferMaded;
    public String itemId;

    public ItemOfferMadeStateChangedEvent(String itemId, boolean isOfferMaded) {
        this.isOfferMaded = isOfferMaded;
        this.itemId = itemId;
    }
}
