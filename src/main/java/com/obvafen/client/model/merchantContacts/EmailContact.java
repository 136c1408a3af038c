/*
 * Email contact option, always reported available, that starts an email addressed to the contact's
 * value with an empty subject. On an item detail screen with a loaded item, the body is prefilled
 * from MerchantContactsHelper; otherwise the body is null. The CONTENT_EMAIL tag lets
 * MerchantContact.CREATOR rebuild it as an EmailContact.
 */
package com.obvafen.client.model.merchantContacts;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.tool.MerchantContactsHelper;
import com.obvafen.client.tool.Utils;

import java.util.Collections;

public class EmailContact extends SelectableMerchantContact {

    @Override
    public void performAction(Activity activity) {
        // Sends the contact analytics event before the mail is started.
        super.performAction(activity);

        String emailText = null;
        if (activity instanceof ItemDetailActivity) {
            Item item = ((ItemDetailActivity) activity).getItem();
            if (item != null) {
                emailText = MerchantContactsHelper.getDirectMessageBody(activity, item);
            }
        }

        Utils.sendEmail(activity, null, Collections.singletonList(getValue()), "", emailText);
    }

    @Override
    public boolean isContactAvailable(Context context) {
        return true;
    }

    @Override
    public int describeContents() {
        return CONTENT_EMAIL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public EmailContact() {
    }

    protected EmailContact(Parcel in) {
        super(in);
    }

}
