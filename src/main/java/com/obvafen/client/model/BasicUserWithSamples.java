/*
 * Extends BasicUser with a list of sample items, a helper that collects their main-image values in
 * list order, and a Parcel layout that appends the list after everything BasicUser writes. equals
 * and hashCode are inherited, so sampleItems plays no part in equality.
 */
package com.obvafen.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicUserWithSamples extends BasicUser {

    private static final long serialVersionUID = 1L;

    @JsonProperty("sampleItems")
    private List<BasicItem> sampleItems;


    public List<BasicItem> getSampleItems() {
        return sampleItems;
    }


    public void setSampleItems(List<BasicItem> sampleItems) {
        this.sampleItems = sampleItems;
    }


    @JsonIgnore
    public List<String> getSampleItemUrls() {
        // Always returns a new list, empty when sampleItems is null. Each item adds one entry, so
        // an item without a main image adds a null.
        List<String> sampleImageUrls = new ArrayList<String>();
        if (sampleItems != null) {
            for (BasicItem basicItem : sampleItems) {
                sampleImageUrls.add(basicItem.getMainImage());
            }
        }
        return sampleImageUrls;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent fields first and then the list, and the Parcel constructor reads them
        // in the same order. A null list round-trips as null through writeTypedList and
        // createTypedArrayList.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(sampleItems);
    }


    public BasicUserWithSamples() {
        super();
    }


    protected BasicUserWithSamples(Parcel in) {
        super(in);
        this.sampleItems = in.createTypedArrayList(BasicItem.CREATOR);
    }


    /**
     * Hides BasicUser.CREATOR, so Android, which looks up CREATOR on this class, builds a
     * BasicUserWithSamples rather than a plain BasicUser.
     */
    public static final Parcelable.Creator<BasicUserWithSamples> CREATOR = new Parcelable.Creator<BasicUserWithSamples>() {
        @Override
        public BasicUserWithSamples createFromParcel(Parcel source) {
            return new BasicUserWithSamples(source);
        }

        @Override
        public BasicUserWithSamples[] newArray(int size) {
            return new BasicUserWithSamples[size];
        }
    };
}
