/*
 * Static helpers that check whether an activity can pick a contact and that read the device's own
 * line number.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

/**
 * Helpers for checking phone book availability and retrieving the user's own phone number.
 */
public final class ContactsManager {

    private ContactsManager() {
    }

    public static boolean isPhoneBookEnabled(Context ctx) {
        Intent contacktIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // True only if some installed activity resolves an ACTION_PICK intent on the contacts URI.
        return contacktIntent.resolveActivity(ctx.getPackageManager()) != null;
    }

    public static String retrieveUserPhoneNumbers(Context ctx) {
        String phoneNumber = null;
        try {
            TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null) {
                phoneNumber = telMgr.getLine1Number();
            }
        } catch (SecurityException se) {
            Crashlytics.logException(se);
        }
        return phoneNumber;
    }
}
