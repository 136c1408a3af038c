/*
 * Holds one image Uri, fixed at construction; isItemUriEmpty tests only for null, so an empty Uri
 * still counts as present.
 */
package com.obvafen.client.model.v2;

import android.net.Uri;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Uri itemUri;

    public ImageItem(Uri itemUri) {
        this.itemUri = itemUri;
    }

    public Uri getItemUri() {
        return itemUri;
    }

    public boolean isItemUriEmpty() {
        return itemUri == null;
    }
}
