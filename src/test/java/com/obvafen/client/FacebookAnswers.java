package com.obvafen.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

/**
 * The host's part for Facebook, which can't be reached here: what Facebook hands the app. Its login screen's
 * answer (the access token, as FacebookActivity returns it) and the Graph "me" answer for that user; the SDK
 * itself runs as it is.
 */
@Implements(GraphRequest.class)
public class FacebookAnswers {

    /** The Graph "me" object Facebook answers for the signed-in user. */
    static JSONObject me;

    @RealObject
    private GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        try {
            Constructor<GraphResponse> constructor = GraphResponse.class.getDeclaredConstructor(
                    GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
            constructor.setAccessible(true);
            final GraphResponse response = constructor.newInstance(request, null, me.toString(), me);
            new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The result FacebookActivity returns for the login request it was started with: the user allowed, with this token. */
    static Intent loginResult(Intent facebookActivity, AccessToken token) {
        try {
            Bundle extras = facebookActivity.getBundleExtra("com.facebook.LoginFragment:Request");
            Object loginRequest = extras.getParcelable("request");
            Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
            Class<?> resultType = Class.forName("com.facebook.login.LoginClient$Result");
            Method create = resultType.getDeclaredMethod("createTokenResult", requestType, AccessToken.class);
            create.setAccessible(true);
            Bundle answer = new Bundle();
            answer.putParcelable("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, loginRequest, token));
            Intent data = new Intent();
            data.putExtras(answer);
            return data;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
