package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A user's ratings: the average of the stars (0 to 5) and how many ratings it is made of.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private float average;
    private int count;

    @JsonProperty("average")
    public float getAverage() {
        return average;
    }

    @JsonProperty("average")
    public void setAverage(float average) {
        this.average = average;
    }

    @JsonProperty("count")
    public int getCount() {
        return count;
    }

    @JsonProperty("count")
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * BasicUser compares and hashes its rating stats, so equal values make equal stats.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RatingStats other = (RatingStats) obj;
        return Float.floatToIntBits(average) == Float.floatToIntBits(other.average) && count == other.count;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(average) + count;
    }
}
