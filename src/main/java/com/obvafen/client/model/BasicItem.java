/*
 * Holds one item's listing data (ids, name, a main image reference, two float values and a Price)
 * for JSON binding through Jackson field annotations, and for passing between Android components
 * as a Parcelable. Unknown JSON keys are skipped on read, and toJson writes the object back out
 * without its null fields. The Parcel writer and the Parcel constructor must handle the same
 * fields in the same order. equals and hashCode compare the same five fields and leave out price
 * and mainImageAR.
 */
package com.obvafen.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Basic represenation of an item
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicItem implements Parcelable {


    /**
     * Bound to the JSON key "imageAR" and left at 0.0 when the key is absent, since a primitive
     * float field cannot be null.
     */
    @JsonProperty("imageAR")
    private float imageAR;


    public float getImageAR() {
        return imageAR;
    }


    public void setImageAR(float imageAR) {
        this.imageAR = imageAR;
    }


    @JsonProperty("mainImageAR")
    private float mainImageAR;


    public float getMainImageAR() {
        return mainImageAR;
    }


    public void setMainImageAR(float mainImageAR) {
        this.mainImageAR = mainImageAR;
    }


    @JsonProperty("price")
    private Price price;


    public Price getPrice() {
        return price;
    }


    public void setPrice(Price price) {
        this.price = price;
    }


    @JsonProperty("itemID")
    private String itemID;


    public String getItemID() {
        return itemID;
    }


    public void setItemID(String itemID) {
        this.itemID = itemID;
    }


    @JsonProperty("itemHumanID")
    private String itemHumanID;


    public String getItemHumanID() {
        return itemHumanID;
    }


    public void setItemHumanID(String itemHumanID) {
        this.itemHumanID = itemHumanID;
    }


    @JsonProperty("mainImage")
    private String mainImage;


    public String getMainImage() {
        return mainImage;
    }


    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }


    @JsonProperty("name")
    private String name;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    @Override
    public int hashCode() {
        // Folds, with the usual 31 multiplier, exactly the fields that equals compares, so equal
        // items always hash alike. A null string contributes 0, and Float.floatToIntBits keeps the
        // float part in step with the bitwise comparison in equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(imageAR);
        result = prime * result + ((itemHumanID == null) ? 0 : itemHumanID.hashCode());
        result = prime * result + ((itemID == null) ? 0 : itemID.hashCode());
        result = prime * result + ((mainImage == null) ? 0 : mainImage.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // BasicItem, even when every compared field matches.
        if (getClass() != obj.getClass()) return false;
        BasicItem other = (BasicItem) obj;
        // Compares raw bits rather than using ==, so two NaN values count as equal while 0.0f and
        // -0.0f do not.
        if (Float.floatToIntBits(imageAR) != Float.floatToIntBits(other.imageAR)) return false;
        if (itemHumanID == null) {
            if (other.itemHumanID != null) return false;
        } else if (!itemHumanID.equals(other.itemHumanID)) return false;
        if (itemID == null) {
            if (other.itemID != null) return false;
        } else if (!itemID.equals(other.itemID)) return false;
        if (mainImage == null) {
            if (other.mainImage != null) return false;
        } else if (!mainImage.equals(other.mainImage)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }


    @JsonIgnore
    public String toJson() {
        // Builds a new mapper on each call. NON_NULL drops null object fields, but both floats are
        // primitives and always appear, even when they are 0.0.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
            jsonString = super.toString();
        }
        return jsonString;
    }


    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in BasicItem(Parcel). Adding, removing or
        // reordering a write without the matching read shifts every later value.
        dest.writeFloat(this.imageAR);
        dest.writeString(this.itemID);
        dest.writeString(this.itemHumanID);
        dest.writeString(this.mainImage);
        dest.writeString(this.name);
        // Price goes through Java serialization, so the Parcel constructor casts the deserialized
        // object back to Price.
        dest.writeSerializable(this.price);
        dest.writeFloat(this.mainImageAR);
    }


    public BasicItem() {
    }


    /**
     * Rebuilds an item by reading values in exactly the order writeToParcel wrote them. It is
     * protected so that subclasses can chain to it.
     */
    protected BasicItem(Parcel in) {
        this.imageAR = in.readFloat();
        this.itemID = in.readString();
        this.itemHumanID = in.readString();
        this.mainImage = in.readString();
        this.name = in.readString();
        this.price = (Price) in.readSerializable();
        this.mainImageAR = in.readFloat();
    }


    /**
     * Android finds this static field by name to unparcel BasicItem values, including the list
     * elements that BasicUserWithSamples reads with createTypedArrayList.
     */
    public static final Parcelable.Creator<BasicItem> CREATOR = new Parcelable.Creator<BasicItem>() {
        public BasicItem createFromParcel(Parcel source) {
            return new BasicItem(source);
        }


        public BasicItem[] newArray(int size) {
            return new BasicItem[size];
        }
    };
}
