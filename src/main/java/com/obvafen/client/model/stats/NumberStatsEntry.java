package com.obvafen.client.model.stats;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A search statistic with a count, e.g. a trending search, a brand or a condition and how many
 * items it matches: {"name", "number"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NumberStatsEntry extends StatsEntry {

    private int number;
    private String value;

    public NumberStatsEntry() {
    }

    @JsonProperty("number")
    public int getNumber() {
        return number;
    }

    @JsonProperty("number")
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * The search value this entry stands for: the one set with setValue, otherwise the name.
     */
    @Override
    public String getValue() {
        return value != null ? value : getName();
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return CONTENT_NUMBER_ENTRY;
    }

    /**
     * value and number follow the base fields; the Parcel constructor reads them in that order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
        dest.writeInt(number);
    }

    protected NumberStatsEntry(Parcel in) {
        super(in);
        value = in.readString();
        number = in.readInt();
    }
}
