/*
 * Chat contact option that is always reported available and, when used on an item detail screen,
 * opens the send-offer screen there. It parcels only the inherited fields and tags the parcel with
 * CONTENT_CHAT, so MerchantContact.CREATOR rebuilds it as a ChatContact.
 */
package com.obvafen.client.model.merchantContacts;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.obvafen.client.activity.ItemDetailActivity;

public class ChatContact extends SelectableMerchantContact {

    @Override
    public void performAction(Activity activity) {
        super.performAction(activity);
        if (activity instanceof ItemDetailActivity) {
            ((ItemDetailActivity) activity).showSendOfferScreen();
        }
    }

    @Override
    public boolean isContactAvailable(Context context) {
        return true;
    }

    @Override
    public int describeContents() {
        return CONTENT_CHAT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public ChatContact() {
    }

    protected ChatContact(Parcel in) {
        super(in);
    }

}
