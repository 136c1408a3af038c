package com.obvafen.client.model.stats;

import android.os.Parcel;

import com.obvafen.client.model.sell.Subcategory;

/**
 * A subcategory inside a CategoryStatsEntry; its value is the subcategory key.
 */
public class SubCategoryStatsEntry extends StatsEntry {

    private Subcategory subcategory;

    public SubCategoryStatsEntry() {
    }

    public void setSubcategory(Subcategory subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * Null while no subcategory is set.
     */
    @Override
    public String getValue() {
        return subcategory == null ? null : subcategory.getKey();
    }

    @Override
    public int describeContents() {
        return CONTENT_SUB_CATEGORY_ENTRY;
    }

    /**
     * The subcategory follows the base fields through Java serialization.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(subcategory);
    }

    protected SubCategoryStatsEntry(Parcel in) {
        super(in);
        subcategory = (Subcategory) in.readSerializable();
    }

    /**
     * The "all subcategories" entry of a category. Selecting it adds no subcategory filter.
     */
    public static class AllSubCategoryStatsEntry extends SubCategoryStatsEntry {

        public AllSubCategoryStatsEntry() {
        }

        @Override
        public int describeContents() {
            return CONTENT_ALL_SUB_CATEGORY_ENTRY;
        }

        protected AllSubCategoryStatsEntry(Parcel in) {
            super(in);
        }
    }
}
