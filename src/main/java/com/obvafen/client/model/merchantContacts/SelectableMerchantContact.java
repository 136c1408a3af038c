/*
 * Contact option that carries a title for a selection list; toString returns that title instead of
 * the value. The title is parceled after the inherited value and type, and the parcel constructor
 * reads it back in that same position.
 */
package com.obvafen.client.model.merchantContacts;

import android.os.Parcel;

/**
 * Model represents possible seller's contact option for contact selection list
 */
public abstract class SelectableMerchantContact extends MerchantContact {

    private String selectionTitle;

    public String getSelectionTitle() {
        return selectionTitle;
    }

    public void setSelectionTitle(String selectionTitle) {
        this.selectionTitle = selectionTitle;
    }

    @Override
    public String toString() {
        return getSelectionTitle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(selectionTitle);
    }

    public SelectableMerchantContact() {
    }

    protected SelectableMerchantContact(Parcel in) {
        super(in);
        selectionTitle = in.readString();
    }

}
