/*
 * Narrows a Search by subcategory: this category entry holds child entries, and when one is picked
 * its value is added to or removed from the search's subcategories. It is parcelled through the
 * StatsEntry tag scheme, with its category string written after the compound fields.
 */
package com.obvafen.client.model.stats;

import android.os.Parcel;

import com.obvafen.client.model.v2.Search;

public class CategoryStatsEntry extends CompoundStatsEntry {

    private static final String SUBCATEGORIES_TAG = "subcategories";

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    private String category;

    public CategoryStatsEntry() {
    }


    @Override
    public void addSearchProperty(Search search, StatsEntry selectedStats) {
        if (search == null) {
            throw new AssertionError("Error! search shouldn't be null");
        }
        // Picking the all-subcategories entry leaves the subcategory list as it was, in both add
        // and remove.
        if (selectedStats instanceof SubCategoryStatsEntry.AllSubCategoryStatsEntry) {
            return;
        }
        search.addSubCategory(selectedStats.getValue());
    }

    @Override
    public void removeSearchProperty(Search search, StatsEntry selectedStats) {
        if (search == null) {
            throw new AssertionError("Error! search shouldn't be null");
        }
        if (selectedStats instanceof SubCategoryStatsEntry.AllSubCategoryStatsEntry) {
            return;
        }
        search.removeSubCategory(selectedStats.getValue());
    }

    @Override
    public String getValue() {
        return category;
    }

    @Override
    public int describeContents() {
        return CONTENT_CATEGORY_ENTRY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(category);
    }

    /**
     * Reads in the same order writeToParcel writes: the parent fields first, then the category
     * string.
     */
    protected CategoryStatsEntry(Parcel in) {
        super(in);
        category = in.readString();
    }
}
