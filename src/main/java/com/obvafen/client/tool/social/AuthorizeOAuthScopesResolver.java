/*
 * Asks the Facebook SDK for the permissions named in a list of OAuth scopes and reports the
 * outcome to a listener. The constructor initializes the SDK if needed and registers this object
 * as the login callback. resolveScopes groups the scopes by network, starts a Facebook login for
 * the FB group and registers the callback manager with FacebookCallbackManager. Each login outcome
 * unregisters that manager before it calls the listener.
 */
package com.obvafen.client.tool.social;

import android.app.Activity;

import com.obvafen.client.R;
import com.obvafen.client.model.v2.OAuthScope;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthorizeOAuthScopesResolver implements FacebookCallback<LoginResult> {
	
	private Activity activity;
	private CallbackManager callbackManager;
	private AuthorizeOAuthScopesResolverCallback listener;
	
	public AuthorizeOAuthScopesResolver(Activity activity, AuthorizeOAuthScopesResolverCallback listener) {
		this.activity = activity;
		this.listener = listener;
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
			// The app id comes from resources and is set only when the SDK was not already
			// initialized.
			FacebookSdk.setApplicationId(activity.getResources().getString(R.string.facebook_app_id));
		}
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, this); // make FB SDK deliver login callbacks to this instance
	}
	
	public AuthorizeOAuthScopesResolverCallback getListener() {
		return this.listener;
	}

	public void resolveScopes(List<OAuthScope> scopes) {
		Map<String, List<String>> map = obtainScopesMap(scopes);
		for (Map.Entry<String, List<String>> pair : map.entrySet()) {
			// Only the "FB" network is handled. Other networks are ignored, and nothing happens if
			// there is no FB entry.
			if (pair.getKey().equals("FB")) {
				resolveFBScopes(pair.getValue());
				break;
			}
		}
	}
	
	/**
	 * Merges the scopes of items that share a network into one list and keeps the order in which
	 * networks first appear. For example, FB[email] and FB[user_posts] become FB[email,
	 * user_posts], and duplicates are kept. The first list is copied, so addAll does not change
	 * the item's own list.
	 */
	private Map<String, List<String>> obtainScopesMap(List<OAuthScope> scopes) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (OAuthScope item : scopes) {
			if (result.containsKey(item.getNetwork())) {
				List<String> list = result.get(item.getNetwork());
				list.addAll(item.getScopes());
			}
			else
				result.put(item.getNetwork(), new ArrayList<String>(item.getScopes()));
		}
		return result;
	}
	
	private void resolveFBScopes(List<String> scopes) {
		// Any publish-type scope switches the whole request to a publish login, because read and
		// publish permissions go through separate login calls.
		if (scopes.contains("publish_actions") || scopes.contains("manage_pages"))
			LoginManager.getInstance().logInWithPublishPermissions(activity, scopes);
		else
			LoginManager.getInstance().logInWithReadPermissions(activity, scopes);
		// Registration lets notifyListeners pass activity results to callbackManager, which then
		// calls onSuccess, onCancel or onError here.
		FacebookCallbackManager.getInstance().registerCallbackManager(callbackManager);
	}
	
	//FB SDK callbacks:
	@Override
	public void onSuccess(LoginResult result) {
		FacebookCallbackManager.getInstance().removeCallbackManager(callbackManager);
		// Stores the new token as the SDK's current token before telling the listener.
		AccessToken.setCurrentAccessToken(result.getAccessToken());
		listener.onTokenUpdated();
	}
	
	@Override
	public void onCancel() {
		FacebookCallbackManager.getInstance().removeCallbackManager(callbackManager);
		listener.onTokenDeclined();
	}
	
	@Override
	public void onError(FacebookException error) {
		// Errors reach the listener the same way as a cancel.
		FacebookCallbackManager.getInstance().removeCallbackManager(callbackManager);
		listener.onTokenDeclined();
	}
	
	public interface AuthorizeOAuthScopesResolverCallback {
		void onSessionOpenFailure(Activity context);
		void onTokenUpdated();
		void onTokenDeclined();
	}	
}
