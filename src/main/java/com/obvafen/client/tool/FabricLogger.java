/*
 * Records app activity as Crashlytics breadcrumbs and keeps the last ten server calls as
 * Crashlytics custom keys. Each public log or logServerCall call starts a new thread and returns
 * at once; the synchronized private workers then run one at a time on the shared singleton, so the
 * rings and body buffers only change under the instance lock. Every breadcrumb call also refreshes
 * the user name, identifier and country keys from UserInfoManager, which needs the application
 * object from setContext or from a caller. Exceptions inside the workers are swallowed, so logging
 * never throws into callers.
 */
package com.obvafen.client.tool;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.VizaarApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FabricLogger<T> {

    /**
     * ON_SAVE is left out, so such calls write no breadcrumb but still refresh the user keys.
     */
    private final EnumSet<Source> enabledSources =
            EnumSet.of(
                    Source.ON_CREATE,
                    Source.ON_START,
                    Source.ON_RESUME,
                    Source.ON_FREEZE,
                    Source.ON_PAUSE,
                    Source.ON_STOP,
                    Source.ON_DESTROY,
                    Source.ON_RESTART,
                    Source.ON_ATTACH,
                    Source.ON_CREATE_VIEW,
                    Source.ON_DESTROY_VIEW,
                    Source.ON_DETACH,
                    Source.LOW_MEMORY,
                    Source.TRIM_MEMORY,
                    Source.BACK_PRESSED,
                    Source.APP_EVENT,
                    Source.NETWORKING,
                    Source.OTHER
            );

    /**
     * Created lazily by getInstance, which takes no lock.
     */
    private static FabricLogger instance;
    /**
     * Passed to UserInfoManager; set by setContext or, while still null, from the first Activity,
     * Fragment or Context caller.
     */
    private VizaarApplication app = null;

    /**
     * Ten entries that start as the text "null"; Arrays.asList allows set and Collections.rotate
     * but not add or remove, so the length stays ten. Index 9 holds the newest call.
     */
    private List<String> lastRequests =
            Arrays.asList("null null null null null null null null null null".split(" "));
    /**
     * Parallel to lastRequests: the response at each index belongs to the request at the same
     * index.
     */
    private List<String> lastResponses =
            Arrays.asList("null null null null null null null null null null".split(" "));

    /**
     * Scratch buffers reused by every storeLastServerCallsAsKeys run; the instance lock keeps two
     * threads from sharing them mid-run.
     */
    private String requestBodyString;
    private String responseBodyString;

    /**
     * Bodies are cut to this many characters after masking.
     */
    private static final int RESPONSE_MAX_LENGTH = 1024;
    private static final int REQUEST_MAX_LENGTH = 1024;
    /**
     * Matches a listed key, case-insensitively, followed by its shortest quoted value; it expects
     * no space around the colon, which holds because bodies are stripped of whitespace first.
     */
    private final Pattern obfuscationPattern =
            Pattern.compile(
                    "\"(password|accessToken|tokenSecret|token|merchantKey|merchantID|verifyKey|clientID)\":\"(.+?)\"",
                    Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE
            );
    private Matcher obfuscationMatcher;

    /**
     * Shared by all threads; getInstance sets it to UTC on first creation, so stored timestamps
     * are UTC times of day with milliseconds.
     */
    private static final
    SimpleDateFormat timestamp = new SimpleDateFormat("HH:mm:ss:SSS");

    private FabricLogger() {}

    /**
     * The raw return type lets each caller pass its own type as T.
     */
    public static FabricLogger getInstance() {
        if (FabricLogger.instance == null) {
            FabricLogger.instance = new FabricLogger();
            FabricLogger.instance.timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return FabricLogger.instance;
    }

    /**
     * Lets the user keys be filled before any Activity has logged; the cast requires the app's own
     * Application subclass.
     */
    public static void setContext(final Context context) {
        ((FabricLogger)FabricLogger.getInstance()).app = (VizaarApplication) context.getApplicationContext();
    }

    public void log(final T caller, final Source source) {
        log(caller, source, "");
    }

    /**
     * msg is appended after :: only when it is non-empty.
     */
    public void log(final T caller, final Source source, final String msg) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        FabricLogger.this.writeToFabricLog(caller, source, msg);
                    }
                }
        ).start();
    }

    /**
     * Same as the four-argument form with STORE_REQUEST_AND_RESPONSE.
     */
    public void logServerCall(final String url, final JSONObject requestBodyJsonObject, final JSONObject responseBodyJsonObject) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        FabricLogger.this.storeLastServerCallsAsKeys(url, requestBodyJsonObject, responseBodyJsonObject, StoreCallBehavior.STORE_REQUEST_AND_RESPONSE);
                    }
                }
        ).start();
    }

    public void logServerCall(final String url, final JSONObject requestBodyJsonObject, final JSONObject responseBodyJsonObject, final StoreCallBehavior behavior) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        FabricLogger.this.storeLastServerCallsAsKeys(url, requestBodyJsonObject, responseBodyJsonObject, behavior);
                    }
                }
        ).start();
    }

    /**
     * Picks the breadcrumb tag by caller kind in this order: APP_EVENT, Activity, support
     * Fragment, platform Fragment, then anything else as UNKNOWN. Activity and fragment lines end
     * with the screen title.
     */
    private synchronized void writeToFabricLog (T caller, final Source source, final String msg) {
        try {
            if (enabledSources.contains(source)) {
                try {
                    if (source == Source.APP_EVENT) {
                        Crashlytics.getInstance().core.log(Log.DEBUG, "EVENT",
                                caller.getClass().getCanonicalName() + " "
                                        + source.name()
                                        + (TextUtils.isEmpty(msg) ? "" : "::" + msg)
                        );
                        if (app == null && caller instanceof Context) {
                            app = (VizaarApplication) ((Context) caller).getApplicationContext();
                        }
                    } else if (caller instanceof Activity) {
                        Crashlytics.getInstance().core.log(Log.DEBUG, "ACTIVITY",
                                caller.getClass().getCanonicalName() + " "
                                        + source.name()
                                        + (TextUtils.isEmpty(msg) ? "" : "::" + msg)
                                        + " " + ((Activity) caller).getTitle()
                        );
                        if (app == null) {
                            app = (VizaarApplication) ((Activity) caller).getApplication();
                        }
                    } else if (caller instanceof Fragment) {
                        // getActivity() is null for a detached fragment; the resulting exception
                        // is caught by the inner catch, so that breadcrumb is lost but the user
                        // keys below are still set.
                        Crashlytics.getInstance().core.log(Log.DEBUG, "FRAGMENT",
                                caller.getClass().getCanonicalName() + " "
                                        + source.name()
                                        + (TextUtils.isEmpty(msg) ? "" : "::" + msg)
                                        + " " + ((Fragment) caller).getActivity().getTitle()
                        );
                        if (app == null) {
                            app = (VizaarApplication) ((Fragment) caller).getActivity().getApplication();
                        }
                    } else if (caller instanceof android.app.Fragment) {
                        Crashlytics.getInstance().core.log(Log.DEBUG, "FRAGMENT",
                                caller.getClass().getCanonicalName() + " "
                                        + source.name()
                                        + (TextUtils.isEmpty(msg) ? "" : "::" + msg)
                                        + " " + ((android.app.Fragment) caller).getActivity().getTitle()
                        );
                        if (app == null) {
                            app = (VizaarApplication) ((android.app.Fragment) caller).getActivity().getApplication();
                        }
                    } else {
                        Crashlytics.getInstance().core.log(Log.DEBUG, "UNKNOWN",
                                caller.getClass().getCanonicalName() + " "
                                        + source.name()
                                        + (TextUtils.isEmpty(msg) ? "" : "::" + msg)
                        );
                    }
                } catch (Exception e) {}
            }
            // Runs for every call, even for a disabled source. Each key is set only when the
            // profile has a user with a non-empty value, so earlier values stay when a field is
            // empty.
            if (UserInfoManager.getInstance(app).hasProfile() && UserInfoManager.getInstance(app).getUserProfile().hasUser()
                    && !TextUtils.isEmpty(UserInfoManager.getInstance(app).getUserProfile().getUser().getUsername())) {
                Crashlytics.getInstance().core.setUserName(UserInfoManager.getInstance(app).getUserProfile().getUser().getUsername());
            }
            if (UserInfoManager.getInstance(app).hasProfile() && UserInfoManager.getInstance(app).getUserProfile().hasUser()
                    && !TextUtils.isEmpty(UserInfoManager.getInstance(app).getUserProfile().getUser().getUserID())) {
                Crashlytics.getInstance().core.setUserIdentifier(UserInfoManager.getInstance(app).getUserProfile().getUser().getUserID());
            }
            if (UserInfoManager.getInstance(app).hasProfile() && UserInfoManager.getInstance(app).getUserProfile().hasUser()
                    && !TextUtils.isEmpty(UserInfoManager.getInstance(app).getUserProfile().getUser().getCountry())) {
                Crashlytics.getInstance().core.setString("user_country", UserInfoManager.getInstance(app).getUserProfile().getUser().getCountry());
            }
        } catch (Exception e) {}
    }

    /**
     * Normalises, masks and truncates both bodies, files them into the rings according to
     * behavior, then rewrites all twenty request_N and response_N keys so Crashlytics holds the
     * whole current window.
     */
    private synchronized void storeLastServerCallsAsKeys(final String url, final JSONObject requestBodyJsonObject, final JSONObject responseBodyJsonObject, StoreCallBehavior behavior) {
        try {
            if (requestBodyJsonObject == null) {
                requestBodyString = "null";
            } else {
                // Removes all whitespace, including spaces inside string values, so the masking
                // pattern sees key, colon and value with no gaps.
                requestBodyString = requestBodyJsonObject.toString().replaceAll("\\s", "");
            }
            if (responseBodyJsonObject == null) {
                responseBodyString = "null";
            } else {
                responseBodyString = responseBodyJsonObject.toString().replaceAll("\\s", "");
            }

            // Masking comes before truncation, so a value cut at the limit is already masked. The
            // matcher keeps scanning the unmasked text while each replace works on the latest
            // string. Splitting "token":"a:bc" at the first ':' gives "a:bc" in quotes, and every
            // occurrence of that quoted value becomes "******".
            obfuscationMatcher = obfuscationPattern.matcher(requestBodyString);
            while (obfuscationMatcher.find()) {
                requestBodyString = requestBodyString.replace(obfuscationMatcher.group().split(":", 2)[1], "\"******\"");
            }

            obfuscationMatcher = obfuscationPattern.matcher(responseBodyString);
            while (obfuscationMatcher.find()) {
                responseBodyString = responseBodyString.replace(obfuscationMatcher.group().split(":", 2)[1], "\"******\"");
            }

            // Example: a 3000-character body keeps its first 1024 characters; shorter bodies stay
            // whole.
            requestBodyString = requestBodyString.substring(
                    0,
                    Math.min(requestBodyString.length(), REQUEST_MAX_LENGTH)
            );
            responseBodyString = responseBodyString.substring(
                    0,
                    Math.min(responseBodyString.length(), RESPONSE_MAX_LENGTH)
            );

            switch (behavior) {
                case STORE_REQUEST_ONLY: {
                    // Rotating by -1 moves the oldest entry from index 0 to the end, where it is
                    // overwritten: [a, b, ..., j] becomes [b, ..., j, new]. Both lists rotate
                    // together so pairs stay aligned.
                    Collections.rotate(lastRequests, -1);
                    Collections.rotate(lastResponses, -1);
                    lastRequests.set(lastRequests.size() - 1, timestamp.format(new Date()) + "::" + url + "::" + requestBodyString);
                    // The new request gets a placeholder response that a later
                    // STORE_RESPONSE_FOR_LAST_REQUEST call can fill.
                    lastResponses.set(lastResponses.size() - 1, "null");
                    break;
                }
                case STORE_RESPONSE_FOR_LAST_REQUEST: {
                    // No rotation: the response replaces the newest slot, pairing it with the most
                    // recent request; both lists have ten entries, so the index matches.
                    lastResponses.set(lastRequests.size() - 1, timestamp.format(new Date()) + "::" + responseBodyString);
                    break;
                }
                case STORE_RESPONSE_ONLY: {
                    Collections.rotate(lastRequests, -1);
                    Collections.rotate(lastResponses, -1);
                    lastRequests.set(lastRequests.size() - 1, "null");
                    lastResponses.set(lastResponses.size() - 1, timestamp.format(new Date()) + "::" + responseBodyString);
                    break;
                }
                case STORE_REQUEST_AND_RESPONSE: {
                    Collections.rotate(lastRequests, -1);
                    Collections.rotate(lastResponses, -1);
                    // Unlike the request-only case, the request entry has no timestamp; the
                    // response's timestamp dates the pair.
                    lastRequests.set(lastRequests.size() - 1, url + "::" + requestBodyString);
                    lastResponses.set(lastResponses.size() - 1, timestamp.format(new Date()) + "::" + responseBodyString);
                    break;
                }
            }

            // Keys are numbered by list position, so request_9 and response_9 are always the
            // newest.
            int i = 0;
            for (String request : lastRequests) {
                Crashlytics.getInstance().core.setString("request_" + i++, request);
            }

            i = 0;
            for (String response : lastResponses) {
                Crashlytics.getInstance().core.setString("response_" + i++, response);
            }

        } catch (Exception e) {}
    }

    /**
     * Lifecycle points and event kinds a caller reports; only those in enabledSources produce
     * breadcrumbs.
     */
    public enum Source {
        ON_CREATE, ON_START, ON_RESUME, ON_FREEZE, ON_PAUSE, ON_STOP, ON_DESTROY, ON_RESTART, ON_SAVE,
        ON_ATTACH, ON_CREATE_VIEW, ON_DESTROY_VIEW, ON_DETACH, LOW_MEMORY, TRIM_MEMORY, BACK_PRESSED,
        APP_EVENT, NETWORKING, OTHER
    }

    /**
     * How storeLastServerCallsAsKeys files a call into the two rings.
     */
    public enum StoreCallBehavior {
        STORE_REQUEST_ONLY,
        STORE_RESPONSE_FOR_LAST_REQUEST,
        STORE_RESPONSE_ONLY,
        STORE_REQUEST_AND_RESPONSE
    }
}
