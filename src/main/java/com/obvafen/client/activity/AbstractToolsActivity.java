/*
 * Base activity that fetches app-wide helpers in onCreate and hands them out through getters: the
 * application, notification manager, web service, location provider and a reverse geocoder. These
 * fields are null until onCreate has run, except the application, whose getter fetches it lazily.
 * The activity counts as active from onResume until onSaveInstanceState. Activity results are
 * forwarded to the Facebook callback manager. Helpers give the action bar height, open a profile
 * and apply bottom slide transitions.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.NotificationProcessManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.social.FacebookCallbackManager;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.location.ReverseGeocoder;

public abstract class AbstractToolsActivity extends FragmentManagerActivity {

    private LocationProvider 	locationProvider;
    private VizaarApplication 	application;
    private NotificationProcessManager 	notificationManager;
    private WebService 			webservice;
    /**
     * Set true in onResume and false after onSaveInstanceState, so isActive reports whether state
     * has been saved since the last resume.
     */
    private boolean 			isActive  = true;
    private ReverseGeocoder 	geocoder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (VizaarApplication) getApplicationContext();

        notificationManager = NotificationProcessManager.getInstance();
        webservice = WebService.getInstance(this);
        locationProvider = LocationProvider.getInstance(this);

        this.geocoder = new ReverseGeocoder(Utils.getDefaultLanguage(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isActive = true;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public NotificationProcessManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Falls back to a lazy lookup, so this getter works even before onCreate has assigned the
     * field.
     */
    public VizaarApplication getVizaarApplication() {
        if (application == null) {
            application = (VizaarApplication) getApplicationContext();
        }
        return application;
    }

    public WebService getWebService() {
        return webservice;
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        // Below API 11 the app's own actionBarSize attribute is read, otherwise the framework one.
        // If the theme does not resolve it, 0 is returned.
        final int abAttribute = (Build.VERSION.SDK_INT < 11 ? R.attr.actionBarSize : android.R.attr.actionBarSize);
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(abAttribute, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public ReverseGeocoder getGeocoder() {
        return this.geocoder;
    }

    public void showUserProfile(final String userId) {
        // Null or empty ids are ignored instead of opening a profile.
        if (!TextUtils.isEmpty(userId)) {
            ProfileActivity.openProfile(this, userId);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is forwarded after super. Subclasses that call
        // super, as AbstractLoadingActivity does, therefore also reach the Facebook listeners.
        FacebookCallbackManager.getInstance().notifyListeners(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }
    
    /**
     * overridePendingTransition affects the activity transition just started, so this is meant to
     * follow startActivity or finish.
     */
    public void enterFromBottomAnimation() {
        this.overridePendingTransition(R.anim.activity_open_translate_from_bottom, R.anim.activity_no_animation);
    }

    public void exitToBottomAnimation() {
        this.overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_close_translate_to_bottom);
    }
    
}
