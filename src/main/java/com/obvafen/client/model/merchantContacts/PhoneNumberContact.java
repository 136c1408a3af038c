package com.obvafen.client.model.merchantContacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;

import java.util.List;

/**
 * The seller's phone number; the action opens the dialer with it.
 */
public class PhoneNumberContact extends MerchantContact {

    @Override
    public void performAction(Activity activity) {
        super.performAction(activity);
        activity.startActivity(getDialIntent());
    }

    /**
     * Available when some app can dial, which is not the case on devices without telephony.
     */
    @Override
    public boolean isContactAvailable(Context context) {
        List<ResolveInfo> dialApps = context.getPackageManager()
                .queryIntentActivities(getDialIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return !dialApps.isEmpty();
    }

    private Intent getDialIntent() {
        // ACTION_DIAL only prefills the number, so no call permission is needed.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getValue(), null));
    }

    @Override
    public int describeContents() {
        return CONTENT_PHONE;
    }

    public PhoneNumberContact() {
    }

    protected PhoneNumberContact(Parcel in) {
        super(in);
    }
}
