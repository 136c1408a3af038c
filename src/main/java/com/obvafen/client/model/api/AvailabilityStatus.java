package com.obvafen.client.model.api;

import com.obvafen.client.model.v2.AbstractModel;

/**
 * Holds the listing availability status strings as constants. Compare a listing's status string
 * against these values.
 */
public class AvailabilityStatus extends AbstractModel{

    /**
     * Availability status of the listing denoting that a transaction with an transaction should
     * be possible and to be considered as sincere by the buyer.
     */
    public static final String ACCEPTABLE = "acceptable";

    /**
     * Availability status of the listing denoting that a transaction with the transaction would not be
     * possible as the listing is not available anymore.
     */
    public static final String NOT_AVAILABLE = "notAvailable";

    private AvailabilityStatus() {
        // private constructor, only the constants are used
    }
}
