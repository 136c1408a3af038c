/*
 * Immutable spinner entry holding a display title, a title id and an ItemType telling which
 * category model the entry stands for.
 */
package com.obvafen.client.model.categories;

public class CategoriesSpinnerItem {

    private String title;
    private String titleId;
    private ItemType itemType;

    public CategoriesSpinnerItem(String title, String titleId, ItemType itemType) {
        this.title = title;
        this.titleId = titleId;
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleId() {
        return titleId;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public enum ItemType{
        MARKETPLACE, //use MarketplaceCategory
        CATEGORY //use Category
    }

}
