/*
 * Groups child stats entries under a named heading and turns a pick from that group into a change
 * on a Search. The group's name chooses which search field is touched. addSearchProperty appends
 * values, while removeSearchProperty removes one value or, under the discover-products heading,
 * clears a whole field. Children are parcelled as a typed list after the base fields, and each
 * child's leading tag lets StatsEntry.CREATOR rebuild the right subclass.
 */
package com.obvafen.client.model.stats;

import android.os.Parcel;
import android.text.TextUtils;

import com.obvafen.client.model.v2.Search;
import com.obvafen.client.tool.CategoryManager;

import java.util.ArrayList;
import java.util.List;

public class CompoundStatsEntry extends StatsEntry {
    public static final String DISCOVER_PRODUCTS_TAG = "DISCOVER PRODUCTS";
    public static final String CATEGORY_TAG = "category";
    public static final String TRENDS_TAG = "trends";
    public static final String BRANDS_TAG = "brands";
    public static final String CONDITIONS_TAG = "conditions";

    private List<StatsEntry> innerStats;

    public CompoundStatsEntry() {
    }

    public void addSearchProperty(Search search, StatsEntry selectedStats) {
        if (search == null) {
            throw new AssertionError("Error! search shouldn't be null");
        }
        // The name is lowercased unless the picked entry is a CategoryStatsEntry. So a group named
        // "Brands" matches BRANDS_TAG for ordinary picks, while a category pick needs the name to
        // be exactly "category". A null name throws NullPointerException here.
        String statName = (selectedStats instanceof CategoryStatsEntry) ? getName() : getName().toLowerCase();
        switch (statName) {
            case CONDITIONS_TAG:
                search.addCondition(selectedStats.getValue());
                break;
            case TRENDS_TAG:
                // An empty trend value leaves the current search string untouched instead of
                // blanking it.
                if (!TextUtils.isEmpty(selectedStats.getValue()))
                    search.setString(selectedStats.getValue());
                break;
            case BRANDS_TAG:
                search.addBrands(selectedStats.getValue());
                break;
            case CATEGORY_TAG:
                // A category reaches the search only when the pick is a CategoryStatsEntry and
                // CategoryManager does not report its category as virtual. Any other pick under
                // this heading does nothing.
                if (selectedStats instanceof CategoryStatsEntry) {
                    CategoryStatsEntry categoryStatsEntry = (CategoryStatsEntry) selectedStats;
                    if (!CategoryManager.isVirtualCategory(categoryStatsEntry.getCategory())) {
                        search.addCategory(selectedStats.getValue());
                    }
                }
                break;
            default:
        }
    }

    public void removeSearchProperty(Search search, StatsEntry selectedStats) {
        if (search == null) {
            throw new AssertionError("Error! search shouldn't be null");
        }
        String statName = (selectedStats instanceof CategoryStatsEntry) ? getName() : getName().toLowerCase();
        switch (statName) {
            case CONDITIONS_TAG:
                search.removeCondition(selectedStats.getValue());
                break;
            case TRENDS_TAG:
                search.setString(null);
                break;
            case BRANDS_TAG:
                search.removeBrands(selectedStats.getValue());
                break;
            case CATEGORY_TAG:
                search.removeCategory(selectedStats.getValue());
                break;
            // This case is reached only without lowercasing, so the picked entry must be a
            // CategoryStatsEntry and the name must be exactly "DISCOVER PRODUCTS". The picked
            // entry's own name then chooses which search field is reset to null.
            case DISCOVER_PRODUCTS_TAG:
                String innerStatName = (selectedStats instanceof CategoryStatsEntry) ? selectedStats.getName() : selectedStats.getName().toLowerCase();
                switch (innerStatName) {
                    case TRENDS_TAG:
                        search.setString(null);
                        break;
                    case CONDITIONS_TAG:
                        search.setCondition(null);
                        break;
                    case CATEGORY_TAG:
                        search.setCategory(null);
                        break;
                    case BRANDS_TAG:
                        search.setBrands(null);
                        break;
                }
                break;
            default:
        }
    }

    protected CompoundStatsEntry(Parcel in) {
        super(in);
        // Each element is rebuilt by CREATOR from its leading tag. A list written as null reads
        // back as null.
        innerStats = in.createTypedArrayList(StatsEntry.CREATOR);
    }

    public List<StatsEntry> getInnerStats() {
        return innerStats;
    }

    public void setInnerStats(List<StatsEntry> innerStats) {
        this.innerStats = innerStats;
    }

    /**
     * The list is created on first use, sized to that first batch, and later batches are appended
     * to it.
     */
    public void addInnerStats(List<? extends StatsEntry> innerStats) {
        if (this.innerStats == null) {
            this.innerStats = new ArrayList<>(innerStats.size());
        }
        this.innerStats.addAll(innerStats);
    }

    public void addInnerStats(StatsEntry innerStats) {
        if (this.innerStats == null) {
            this.innerStats = new ArrayList<>(1);
        }
        this.innerStats.add(innerStats);
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int describeContents() {
        return CONTENT_COMPOUND_ENTRY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(innerStats);
    }
}
