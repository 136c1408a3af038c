/*
 * Registers the device for Google Cloud Messaging and keeps the registration ID valid across app
 * updates. The application object stores the ID together with the app version code it was obtained
 * under. getRegistrationId treats the ID as absent when the stored version differs, so
 * registerPush requests a new one on a background AsyncTask and stores both values once it
 * succeeds.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.obvafen.client.BuildConstants;
import com.obvafen.client.VizaarApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvavo.common.util.Logger;

import java.io.IOException;

public class PushUtils {
	public interface PushRegistrationListener {
		public void onPushRegistered(String regId);
	}
	
	public static void registerPush(Context context, final PushRegistrationListener listener){
		final VizaarApplication application = (VizaarApplication) context.getApplicationContext();
		// Without Play Services nothing happens and the listener is never called.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            String regid = getRegistrationId(application);
            if (android.text.TextUtils.isEmpty(regid)) {
                registerInBackground(application, listener);
            } else {
                // A fresh registration stores the version itself once it succeeds.
                application.setPushAppVersion(getAppVersion(context)); 
            }
        }
	}
	
    public static boolean hasRegistrationId(final VizaarApplication application) {
		String regId = getRegistrationId(application);
		return regId != null && regId.length() > 0;
    }

    public static String getRegistrationId(final VizaarApplication application) {
        String registrationId = application.getPushRegistrationId(); 
        // Returns an empty string rather than null in both failure cases, so callers test with
        // isEmpty.
        if (android.text.TextUtils.isEmpty(registrationId)) {
            Logger.d("Registration not found.");
            return "";
        }
        int registeredVersion = application.getPushAppVersion();
        int currentVersion = getAppVersion(application.getApplicationContext());
        // Compares version codes: an ID stored under version 12 is discarded once the installed
        // build reports 13.
        if (registeredVersion != currentVersion) {
            Logger.d("App version changed.");
            return "";
        }
        return registrationId;
    }
    
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			// Turns the checked lookup failure into an unchecked exception, so callers get a crash
			// instead of a version code.
			throw new RuntimeException("Could not get package name: " + e);
        }
	}
	
    @SuppressWarnings("unchecked")
	private static void registerInBackground(final VizaarApplication application, final PushRegistrationListener listener) {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	try {
            		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(application.getApplicationContext());
                	// This is a blocking network call, which is why it runs in doInBackground.
                	String regId = gcm.register(BuildConstants.GCM_SENDER_ID);
                	Logger.d("Device registered, registration ID=" + regId);                	
                    if (listener != null) {
                    	// The listener runs on the background thread and before the ID is stored,
                    	// so it must not touch views and cannot yet rely on getRegistrationId.
                    	listener.onPushRegistered(regId);
                    }
                	application.setPushRegistrationId(regId);
                	application.setPushAppVersion(getAppVersion(application.getApplicationContext()));
            	} catch (IOException ex) {
            		Logger.d("Error :" + ex.getMessage());
            	}
            	return null;
            }
        }.execute(null, null, null);
	}
}
