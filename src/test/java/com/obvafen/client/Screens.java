package com.obvafen.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.remoting.WebServiceEngine;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.ConnectivityManager;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.ProfileBannerManager;
import com.obvafen.client.tool.ShoppingBannersManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.payments.PaymentProcessingManager;
import com.zenvavo.common.util.WorkStack;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start do as the Android host: the replacement server on a free loopback port,
 * waiting for the app's background work, following the activities it starts, reading the screen.
 */
public final class Screens {

    private Screens() {
    }

    /** Starts the replacement server on a free loopback port and points the app at it. */
    public static ReplacementServer startServer() {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl());
        return server;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Posts a JSON body to one of the server's calls, as the app's RESTClient does, and answers the reply. */
    public static JsonNode call(ReplacementServer server, String path, JsonNode body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(MAPPER.writeValueAsBytes(body));
            }
            try (InputStream in = connection.getInputStream()) {
                return MAPPER.readTree(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object for call(). */
    public static ObjectNode json() {
        return MAPPER.createObjectNode();
    }

    /** Makes an account on the server through its email sign-up call; answers its "a" object (userID, accessToken). */
    public static ObjectNode signUp(ReplacementServer server, String email, String username, String country) {
        ObjectNode body = json();
        body.putObject("p").put("type", "EM").put("email", email).put("password", "secret1");
        body.put("username", username).put("country", country);
        JsonNode reply = call(server, "2/register", body);
        if (reply.path("s").asInt() != 0) {
            throw new IllegalStateException(reply.toString());
        }
        return (ObjectNode) reply.get("a");
    }

    /** As signUp, with a city too: a fully registered account, which the main screen keeps (no onboarding). */
    public static ObjectNode signUp(ReplacementServer server, String email, String username, String country, String city) {
        ObjectNode auth = signUp(server, email, username, country);
        ObjectNode body = json();
        body.set("a", auth);
        body.put("city", city);
        if (call(server, "3/updateProfile", body).path("s").asInt() != 0) {
            throw new IllegalStateException("city not set");
        }
        return auth;
    }

    /**
     * Call in @Before: each test is a new process of the app. Robolectric keeps static state from one test to the
     * next, so the singletons an earlier test's process left behind (with that process's context, and loads they may
     * still wait for) and the preferences PreferencesHelper keeps are dropped; the web service and the profile
     * manager are made again at once on the main thread, as the new process's start makes them (requests still in
     * flight ask for them).
     */
    public static void freshProcess() {
        // The earlier process's requests still running would finish into this one's state: let them end first.
        long end = System.currentTimeMillis() + 30000;
        while (requestsRunning(false) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        forget(UserInfoManager.class, WebService.class, OverlayManager.class, PaymentProcessingManager.class,
                CategoryManager.class, ShoppingBannersManager.class, MarketPlacesManager.class,
                ConnectivityManager.class, ProfileBannerManager.class);
        try {
            java.lang.reflect.Field preferences = PreferencesHelper.class.getDeclaredField("sp");
            preferences.setAccessible(true);
            preferences.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WebService.getInstance(RuntimeEnvironment.getApplication());
        UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores an account's session in the app, as a finished login does. */
    public static void signIn(JsonNode auth) {
        UserInfoManager users = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
        users.setAuth(auth.get("userID").asText(), auth.get("accessToken").asText());
        users.setIsUsernameRegistered(true);
    }

    /**
     * Drops the app's lazily made singletons of the given classes (their static field of their own type), so the
     * next getInstance makes them anew on this test's application, as a new process would. Robolectric keeps
     * static state from one test to the next.
     */
    private static void forget(Class<?>... singletons) {
        for (Class<?> type : singletons) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * Runs the main looper until the app's background work and the messages it posts are done: the looper has been
     * idle for a while and the web service's request pool has nothing running or waiting.
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !requestsRunning(true);
            shadowOf(Looper.getMainLooper()).idle();
            if (!idle) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Whether the web service's request pool has work running or waiting; made on demand only when asked to. */
    private static boolean requestsRunning(boolean make) {
        try {
            java.lang.reflect.Field instance = WebService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (!make && instance.get(null) == null) {
                return false;
            }
            ThreadPoolExecutor pool = requestPool();
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread pool the web service runs the app's requests on. */
    public static ThreadPoolExecutor requestPool() {
        try {
            java.lang.reflect.Field engine = WebService.class.getDeclaredField("engine");
            engine.setAccessible(true);
            java.lang.reflect.Field queue = WebServiceEngine.class.getDeclaredField("apiQueue");
            queue.setAccessible(true);
            java.lang.reflect.Field executor = WorkStack.class.getDeclaredField("executorService");
            executor.setAccessible(true);
            Object stack = queue.get(engine.get(WebService.getInstance(RuntimeEnvironment.getApplication())));
            return (ThreadPoolExecutor) executor.get(stack);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity that the intent names, as Android would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next activity that the given one started, or returns null when it started none. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Screens.<T>launch(intent);
    }

    /**
     * Hands the result that a finished activity set back to the activity that started it for a result, as
     * Android does when the started one closes (onActivityResult with the request code it was started with).
     */
    public static void result(Activity finished, Activity caller) {
        org.robolectric.shadows.ShadowActivity done = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        settle();
    }

    /** Follows the started activities from the given one until one starts no other. */
    public static Activity follow(Activity from) {
        Activity current = from;
        for (int i = 0; i < 10; i++) {
            Activity next = next(current);
            if (next == null) {
                return current;
            }
            current = next;
        }
        return current;
    }

    /** Clicks the drawer row of the main hub whose title is the given string resource, as a user picks it. */
    public static void drawer(Activity hub, int titleResource) {
        android.widget.ListView list = hub.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof com.obvafen.client.model.LeftMenuItem
                    && ((com.obvafen.client.model.LeftMenuItem) row).getTitleResource() == titleResource) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new IllegalStateException("no drawer row " + hub.getString(titleResource));
    }

    /** The texts of the visible text views of an activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the visible text views inside one view, e.g. a fragment's or a dialog's. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
