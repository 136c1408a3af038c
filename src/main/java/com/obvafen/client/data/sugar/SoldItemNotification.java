/*
 * Sugar ORM record pairing a user id with a collection id, with a helper that checks whether a
 * list of these records already covers a collection.
 */
package com.obvafen.client.data.sugar;

import com.orm.SugarRecord;

import java.util.List;

public class SoldItemNotification extends SugarRecord {

    private String userId;
    private String collectionId;

    public SoldItemNotification() {
    }

    public SoldItemNotification(String userId, String collectionId) {
        this.userId = userId;
        this.collectionId = collectionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Linear search by collection id. A null or empty list or a null collectionId gives false, and
     * null entries or entries without a collection id are skipped.
     */
    public static boolean containsIn(List<SoldItemNotification> list, String collectionId) {
        boolean res = false;
        if (list != null && list.size() != 0 && collectionId != null) {
            for (SoldItemNotification notification : list) {
                if (notification != null && notification.getCollectionId() != null && notification.getCollectionId().equals(collectionId)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
