/*
 * Event carrying an item id and whether that item is now liked, in public fields.
 */
package com.obvafen.client.model.event;

public class ItemLikeStateChangedEvent {
    public boolean isLiked;
    public String itemId;

    public ItemLikeStateChangedEvent(String itemId, boolean isLiked) {
        this.isLiked = isLiked;
        this.itemId = itemId;
    }
}
