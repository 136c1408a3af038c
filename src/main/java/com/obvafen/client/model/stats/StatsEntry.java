/*
 * Base for parcelable stats entries that carry a name and a display name and expose a value
 * string. writeToParcel writes the subclass's describeContents() code first, and CREATOR reads
 * that code to pick which subclass constructor rebuilds the rest. Each subclass must therefore
 * write its fields after calling super and read them back in the same order after super(in).
 */
package com.obvafen.client.model.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class StatsEntry implements Parcelable {
    /**
     * Each code is both describeContents() and the tag written first in the parcel. CREATOR maps
     * it back to a subclass, so codes must stay distinct. Codes must also stay even, since bit 0
     * of describeContents() marks the parcel as carrying file descriptors.
     */
    protected static final int CONTENT_SUB_CATEGORY_ENTRY = 6;
    protected static final int CONTENT_CATEGORY_ENTRY = 2;
    protected static final int CONTENT_COMPOUND_ENTRY = 8;
    protected static final int CONTENT_NUMBER_ENTRY = 4;
    protected static final int CONTENT_ALL_SUB_CATEGORY_ENTRY = 10;

    public static final Parcelable.Creator<StatsEntry> CREATOR = new Parcelable.Creator<StatsEntry>() {
        @Override
        public StatsEntry createFromParcel(Parcel source) {
            // This is the tag written first by writeToParcel. An unknown value fails with
            // AssertionError instead of returning a partly built entry.
            int type = source.readInt();
            StatsEntry stats;
            switch (type) {
                case CONTENT_COMPOUND_ENTRY:
                    stats = new CompoundStatsEntry(source);
                    break;
                case CONTENT_SUB_CATEGORY_ENTRY:
                    stats = new SubCategoryStatsEntry(source);
                    break;
                case CONTENT_ALL_SUB_CATEGORY_ENTRY:
                    stats = new SubCategoryStatsEntry.AllSubCategoryStatsEntry(source);
                    break;
                case CONTENT_NUMBER_ENTRY:
                    stats = new NumberStatsEntry(source);
                    break;
                case CONTENT_CATEGORY_ENTRY:
                    stats = new CategoryStatsEntry(source);
                    break;
                default:
                    throw new AssertionError("Error. Undefined stat type: " + type);
            }
            return stats;
        }

        @Override
        public StatsEntry[] newArray(int size) {
            return new StatsEntry[size];
        }
    };
    private String name;
    private String displayName;

    public StatsEntry() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * Setting the name also resets the display name to it, so a custom display name must be set
     * after the name.
     */
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
        this.setDisplayName(name);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Each subclass defines this value: compound entries return an empty string and category
     * entries return their category.
     */
    public abstract String getValue();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(describeContents());
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    /**
     * Runs after CREATOR has consumed the tag, so reading starts at the name string.
     */
    protected StatsEntry(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
    }
}
