/*
 * Performs the process-wide setup and holds a few app-level settings. onCreate stores the instance
 * for getContext, starts the Sugar ORM, passes itself to the global web service response handler,
 * stamps the session times, creates one Google Analytics tracker, registers five event listeners
 * and requests three cloudbox JSON files. getContext returns null until onCreate has run. The push
 * registration id, the push app version and two like flags live in their own preferences file,
 * which every getter and setter reaches through getSettings.
 */
package com.obvafen.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obvafen.client.remoting.WebServiceGlobalResponseHandler;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.cloudbox.FileSyncManager;
import com.obvafen.client.tool.event.AdjustEventListener;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.tool.event.FabricEventListener;
import com.obvafen.client.tool.event.FacebookEventListener;
import com.obvafen.client.tool.event.GoogleAnalyticsEventListener;
import com.obvafen.client.tool.event.KahunaEventListener;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VizaarApplication extends Application {

    /**
     * Placeholder tracking id; the analytics account is not part of this build.
     */
    private static final String GA_TRACKING_ID = "UA-00000000-1";

    /**
     * Kept apart from the default preferences, which PreferencesHelper.clearSettings wipes on
     * logout.
     */
    private static final String PREFERENCES_NAME = "application_settings";
    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String KEY_PUSH_APP_VERSION = "push_app_version";
    private static final String KEY_SHARE_LIKE = "share_like";
    private static final String KEY_FIRST_LIKING_ITEM = "first_liking_item";

    private static VizaarApplication instance;

    private List<Tracker> gaTrackers;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code below that calls getContext already gets this application.
        instance = this;

        // Sugar has to be initialized before any model is read or saved; onTerminate shuts it down
        // again.
        SugarContext.init(this);
        // The forced logout on a refused session needs the application.
        WebServiceGlobalResponseHandler.setContext(this);

        // A new session starts with every process start.
        PreferencesHelper.setAppLastOpenTime(this, new Date());
        // The session start time is stamped together with the last-open time, so both mark the
        // same process start.
        PreferencesHelper.setSessionStartTime(this);

        gaTrackers = new ArrayList<>();
        // There is only ever one tracker, and getGATrackers returns this list itself rather than a
        // copy.
        gaTrackers.add(GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID));

        // Registered once per process, because onCreate runs once per process.
        AppEventManager eventManager = AppEventManager.getInstance();
        eventManager.registerListener(new GoogleAnalyticsEventListener(this));
        eventManager.registerListener(new AdjustEventListener(this));
        eventManager.registerListener(new KahunaEventListener(this));
        eventManager.registerListener(new FacebookEventListener(this));
        eventManager.registerListener(new FabricEventListener());

        // The cloudbox files are written to dataDir/files/, which getFilesDir() creates.
        getFilesDir();
        // Each file is requested by its base name and its extension, after trackers and listeners
        // are ready.
        FileSyncManager.downloadFile(this, "shopping_lists", ".json");
        FileSyncManager.downloadFile(this, "Currencies_obvafen", ".json");
        FileSyncManager.downloadFile(this, "Options_obvafen", ".json");
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on real devices this shutdown
        // normally does not run.
        SugarContext.terminate();
        super.onTerminate();
    }

    public List<Tracker> getGATrackers() {
        return gaTrackers;
    }

    /**
     * Forgets the signed-in user: profile, connected networks and stored credentials.
     */
    public void clearLogin() {
        UserInfoManager.getInstance(this).clear();
    }

    /**
     * Push is wanted unless the user has blocked this app's notifications.
     */
    public boolean isPushEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    public String getPushRegistrationId() {
        // An empty string means that no id has been stored yet.
        return getSettings().getString(KEY_PUSH_REGISTRATION_ID, "");
    }

    public void setPushRegistrationId(String registrationId) {
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a read
        // right after this sees the new id.
        getSettings().edit().putString(KEY_PUSH_REGISTRATION_ID, registrationId).apply();
    }

    /**
     * Integer.MIN_VALUE until a version is stored, so it never equals a real versionCode.
     */
    public int getPushAppVersion() {
        return getSettings().getInt(KEY_PUSH_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setPushAppVersion(int appVersion) {
        getSettings().edit().putInt(KEY_PUSH_APP_VERSION, appVersion).apply();
    }

    public boolean getShareLike() {
        // Stays false until setShareLike(true) has been stored.
        return getSettings().getBoolean(KEY_SHARE_LIKE, false);
    }

    public void setShareLike(boolean shareLike) {
        getSettings().edit().putBoolean(KEY_SHARE_LIKE, shareLike).apply();
    }

    public boolean isFirstLikingItem() {
        // Stays true until setFirstLikingItem(false) has been stored.
        return getSettings().getBoolean(KEY_FIRST_LIKING_ITEM, true);
    }

    public void setFirstLikingItem(boolean firstLikingItem) {
        getSettings().edit().putBoolean(KEY_FIRST_LIKING_ITEM, firstLikingItem).apply();
    }

    private SharedPreferences getSettings() {
        // Every call names the same file, and Android caches the SharedPreferences object for each
        // name.
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
