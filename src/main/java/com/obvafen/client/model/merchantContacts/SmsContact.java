/*
 * SMS contact option that opens a messaging app addressed to the contact's value. It is available
 * only when some activity resolves the implicit SMS intent. On an item detail screen with a loaded
 * item, the message body is prefilled from MerchantContactsHelper, and the CONTENT_SMS tag lets
 * MerchantContact.CREATOR rebuild it as an SmsContact.
 */
package com.obvafen.client.model.merchantContacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;

import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.tool.MerchantContactsHelper;

import java.util.List;

public class SmsContact extends SelectableMerchantContact {

    @Override
    public void performAction(Activity activity) {
        // Logs the SMS analytics event before the intent is built and started.
        super.performAction(activity);
        Intent smsIntent = getSmsIntent();
        if (activity instanceof ItemDetailActivity) {
            Item item = ((ItemDetailActivity) activity).getItem();
            if (item != null) {
                smsIntent.putExtra("sms_body", MerchantContactsHelper.getDirectMessageBody(activity, item));
            }
        }
        // Started even outside the item detail screen, with only the address extra set.
        activity.startActivity(smsIntent);
    }

    @Override
    public boolean isContactAvailable(Context context) {
        // Queries the same intent that performAction starts, so true means a default-category
        // handler exists for it.
        Intent callIntent = getSmsIntent();
        List<ResolveInfo> callAppsList = context.getPackageManager().
                queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !callAppsList.isEmpty();
    }

    /**
     * @return SMS implicit intent
     */
    private Intent getSmsIntent(){
        // CATEGORY_DEFAULT is added so the intent matches the MATCH_DEFAULT_ONLY query in
        // isContactAvailable.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", getValue());
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return smsIntent;
    }

    @Override
    public int describeContents() {
        return CONTENT_SMS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public SmsContact() {
    }

    protected SmsContact(Parcel in) {
        super(in);
    }

}
