/*
 * Keeps a shared collection of Facebook CallbackManager objects and passes each activity result to
 * all of them. AuthorizeOAuthScopesResolver registers a manager when a login starts and removes it
 * when the login finishes.
 */
package com.obvafen.client.tool.social;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.concurrent.ConcurrentLinkedQueue;

//Notifies Facebook SDK callback listeners.
public class FacebookCallbackManager {

	public static FacebookCallbackManager getInstance() {
		if (instance == null)
			instance = new FacebookCallbackManager();
		return instance;
	}

	private static FacebookCallbackManager instance;
	
	private FacebookCallbackManager() {
		// A concurrent queue lets managers be added or removed while notifyListeners iterates,
		// without a ConcurrentModificationException.
		mCallbackManagers = new ConcurrentLinkedQueue<CallbackManager>();
	}
	
	private ConcurrentLinkedQueue<CallbackManager> mCallbackManagers;
	
	public void registerCallbackManager(CallbackManager callbackManager) {
		mCallbackManagers.add(callbackManager);
	}

	public void removeCallbackManager(CallbackManager callbackManager) {
		mCallbackManagers.remove(callbackManager);
	}
	
	public void notifyListeners(int requestCode, int resultCode, Intent data) {
		for (CallbackManager manager : mCallbackManagers) {
			if (manager != null)
				manager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
