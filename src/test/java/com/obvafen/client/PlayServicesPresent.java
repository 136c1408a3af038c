package com.obvafen.client;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a device with Google Play services, which Robolectric's Android lacks. */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServicesPresent {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
        return ConnectionResult.SUCCESS;
    }
}
