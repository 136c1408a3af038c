/*
 * Keeps the signed-in user's profile and connected login networks in memory, with the profile,
 * auth id, token and onboarding flags persisted through PreferencesHelper, behind one shared
 * instance. getUserProfile parses the stored JSON profile on first use and setUserProfile writes
 * through to storage. requestUpdate runs a two-stage load: the profile fetch, then
 * retrieveAuthMethods. Registered listeners get onFirstPartComplete after the profile and
 * onUserInfoLoadComplete after the network list, or onUserInfoLoadFailed if the profile stage
 * fails.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.SocialNetwork;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.UserProfile;
import com.obvafen.client.model.v2.MyProfileResult;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserInfoManager {

	/**
	 * A copy-on-write list, so each notify loop walks a snapshot and a listener may register or
	 * unregister from inside its own callback.
	 */
	private List<UserInfoManagerListener> listeners;
	private WebService webservice;
	private UserProfile userProfile;
	/**
	 * Stays null until retrieved or set, and clear() resets it to null; callers of the getter must
	 * handle null.
	 */
	private List<ConnectedSocialNetwork> connectedAuthMethods;
	private Context context;
	/**
	 * Set just before the profile request and cleared in both of its callbacks; clear() leaves it
	 * untouched.
	 */
	private boolean loadingInProgress;
	private static UserInfoManager instance;
	private int errorCounter;
	/**
	 * Negative, so the check in requestUpdate reports the first profile failure at once and
	 * errorCounter never increases.
	 */
	private static final int MAX_RETRY_COUNT = -1;

	/**
	 * Created with the first context passed; the context argument of later calls is ignored.
	 */
	public static UserInfoManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfoManager(context);
		}
		return instance;
	}

	private UserInfoManager(Context context) {
		this.listeners = new CopyOnWriteArrayList<UserInfoManagerListener>();
		this.webservice = WebService.getInstance(context);
		this.context = context;
	}

	public boolean hasUserInfo() {
		// Requires both a cached or stored profile and a user inside it.
		return getUserProfile() != null && getUserProfile().hasUser();
	}
	
	public boolean hasProfile() {
		return getUserProfile() != null;
	}

	/**
	 * False when the network list was never loaded or the name is empty. "FBP" counts as connected
	 * when "FB" is in the list; any other name must be in the list or pass
	 * SocialNetwork.isVirtualNetowrk, which is only consulted once the list exists.
	 */
	public boolean isNetworkConnected(String authMethod) {
		boolean connected = false;
		if (connectedAuthMethods != null && !TextUtils.isEmpty(authMethod)) {
			List<String> networks = getConnectedAuthMethodNames();
			if (authMethod.equals("FBP") && networks.contains("FB")) {
				connected = true;
			}
			else {
				connected = (networks.contains(authMethod) || SocialNetwork.isVirtualNetowrk(authMethod));
			}
		}
		return connected;
	}

	public boolean isSameUser(String userId) {
		// Matches against the stored auth id, and is false whenever the stored token is empty.
		return userId != null && hasAuth() && getAuthId().equals(userId);
	}

	public List<ConnectedSocialNetwork> getConnectedAuthMethods() {
		return this.connectedAuthMethods;
	}

	/**
	 * Returns names in list order; as a side effect a null list becomes empty, after which
	 * isNetworkConnected no longer short-circuits to false.
	 */
	public List<String> getConnectedAuthMethodNames() {
		List<String> result = new ArrayList();
		if (connectedAuthMethods == null) {
			connectedAuthMethods = new ArrayList();
		}
		for (ConnectedSocialNetwork an : connectedAuthMethods) {
			result.add(an.getNetwork());
		}
		return result;
	}

	public void setConnectedAuthMethods(List<ConnectedSocialNetwork> connectedAuthMethods) {
		this.connectedAuthMethods = connectedAuthMethods;
	}

	public void addConnectedAuthMethod(ConnectedSocialNetwork authMethod) {
		if (this.connectedAuthMethods == null) {
			connectedAuthMethods = new ArrayList();
		}
		connectedAuthMethods.add(authMethod);
	}

	private void retrieveAuthMethods(Context context) {
		// Second stage of requestUpdate; a failed request still signals load complete, leaving the
		// previous network list in place.
		webservice.getConnectedSocialNetworks(new DataRequestCallback<List<ConnectedSocialNetwork>>() {
			@Override
			public void onWebServiceResult(List<ConnectedSocialNetwork> result) {
				connectedAuthMethods = result;
				setConnectedAuthMethods(result);
				notifyLoadComplete();
			}

			@Override
			public void onWebServiceException(Exception ex) {
				notifyLoadComplete();
			}
		});
	}

	/**
	 * Check if user has auth_id and access_token
	 */
	public boolean hasAuth() {
		return !TextUtils.isEmpty(getAuthId()) && !TextUtils.isEmpty(getAuthToken());
	}

	public boolean hasUsername(String auth) {
		return !TextUtils.isEmpty(getUsername(auth));
	}

	public boolean isUserOnboarded() {
		// Needs the registered flag, a profile with a user, a non-empty profile city and a
		// non-empty country on the user.
		return isUsernameRegistered() && hasUserInfo() && !TextUtils.isEmpty(getUserProfile().getCity()) && !TextUtils.isEmpty(getUserProfile().getUser().getCountry());
	}

	/**
	 * Returns the user name of the first entry whose network equals auth, or null when nothing
	 * matches or the list is not loaded.
	 */
	public String getUsername(String auth) {
		String username = null;
		if (!TextUtils.isEmpty(auth) && connectedAuthMethods != null) {
			for (ConnectedSocialNetwork an : connectedAuthMethods) {
				if (auth.equals(an.getNetwork())) {
					username = an.getUserName();
					break;
				}
			}
		}
		return username;
	}

	public String getAuthId() {
		return PreferencesHelper.getAuthId(context);
	}

	public String getAuthToken() {
		return PreferencesHelper.getAuthToken(context);
	}

	public void setAuth(String authId, String authToken) {
		PreferencesHelper.setAuthentication(context, authId, authToken);
	}

	public void setIsUsernameRegistered(boolean isRegistered) {
		PreferencesHelper.setIsUsernameRegistered(context, isRegistered);
	}

	public boolean isUsernameRegistered() {
		return PreferencesHelper.isUsernameRegistered(context); 
	}

	public void setOboardingNetwork(String auth) {
		PreferencesHelper.setOnboardingNetwork(context, auth);
	}

	public String getOnBoardingNetwork() {
		return PreferencesHelper.getOnboardingNetwork(context);
	}

	public UserProfile getUserProfile() {
		// A failed parse leaves the cache null, so the next call parses the stored JSON again.
		if (userProfile == null) {
			String json = PreferencesHelper.getUserProfile(context);
			if (json == null) {
				return null;
			}
			try {
				this.userProfile = AbstractRequest.getRequestMapper().readValue(json, new TypeReference<UserProfile>() {
				});
			} catch (Exception e) {
				e.printStackTrace();
                Crashlytics.logException(e);
			}
		}
        // On every call the profile's city, when non-empty, is copied onto the nested user object.
        if(userProfile != null && userProfile.getUser() != null && !TextUtils.isEmpty(userProfile.getCity())) {
            userProfile.getUser().setCity(userProfile.getCity());
        }
		return userProfile;
	}

    public Location getUserLocation(){
        return getUserProfile() != null && getUserProfile().getUser() != null ? getUserProfile().getUser().getLocation() : null;
    }

	/**
	 * A null profile removes the stored copy; if serialization throws, memory holds the new
	 * profile while storage keeps the old one.
	 */
	public void setUserProfile(UserProfile profile) {
		this.userProfile = profile;
		try {
			if (profile == null) {
				PreferencesHelper.removeUserProfile(context);
			}
			else {
				PreferencesHelper.setUserProfile(context, AbstractRequest.getRequestMapper().writeValueAsString(userProfile));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listeners and the loading flag survive a clear.
	 */
	public void clear() {
		this.userProfile = null;
		connectedAuthMethods = null;
		PreferencesHelper.clearUserData(context);
	}

	public void requestUpdate(final Context context) {
		// A call made while a fetch is running returns without notifying anyone.
		if (loadingInProgress) {
			return;
		}
		if (webservice == null) {
			webservice = WebService.getInstance(context);
		}
		// Without a stored auth id the failure is reported immediately and no request is made.
		if (getAuthId() == null || getAuthId().length() == 0) {
			notifyErrorLoading();
			return;
		}
		loadingInProgress = true;
		webservice.getMyProfile(new DataRequestCallback<MyProfileResult>() {
			@Override
			public void onWebServiceResult(MyProfileResult result) {
				loadingInProgress = false;
				// A null result or a result without a profile counts as a failure.
				if (result == null || result.getProfile() == null) {
					notifyErrorLoading();
				}
				else {
					setUserProfile(result.getProfile());
					// The registered flag is only overwritten when the response carries onboarding
					// data.
					if (result.getOnboarding() != null) {
						setIsUsernameRegistered(result.getOnboarding().isUsernameRegistered());
					}
					// Listeners hear about the profile before the network list is requested, so
					// they may read the profile while networks are still loading.
					notifyFirstPartComplete();
					retrieveAuthMethods(context);
				}
			}

			@Override
			public void onWebServiceException(Exception ex) {
				loadingInProgress = false;
				// With MAX_RETRY_COUNT at -1 the first test is true, so every exception goes
				// straight to the failure notification.
				if (MAX_RETRY_COUNT < 0 || errorCounter >= MAX_RETRY_COUNT) {
					notifyErrorLoading();
				}
				else {
					errorCounter++;
					requestUpdate(context);
				}
			}
		});
	}

	/**
	 * A null URI does nothing.
	 */
	public void updateProfilePicture(final Uri imageFileUri, final Context context) {
		if (imageFileUri != null) {
			if (webservice == null) {
				webservice = WebService.getInstance(context);
			}
			if (hasUserInfo()) {
				// The cached user shows the local URI right away; this change is not written to
				// storage and stays in memory even if the upload fails.
				getUserProfile().getUser().setProfilePic(imageFileUri.toString());
			}
			webservice.uploadResource(new File(imageFileUri.getPath()), new DataRequestCallback<String>() {
				@Override
				public void onWebServiceResult(String result) {
					// The string returned by the upload becomes the new profilePic sent to the
					// server.
					UpdateProfile update = new UpdateProfile();
					update.profilePic = result;
					webservice.updateProfile(update, false, new DataRequestCallback<UpdateProfileResponse>() {
						@Override
						public void onWebServiceResult(UpdateProfileResponse result) {
							// The server's profile replaces the local one only when it contains a
							// user.
							if (result != null && result.getProfile() != null && result.getProfile().hasUser()) {
								setUserProfile(result.getProfile());
							}
						}

						@Override
						public void onWebServiceException(Exception ex) {
							// do nothing
						}
					});
				}

				@Override
				public void onWebServiceException(Exception ex) {
					// do nothing
				}
			});
		}
	}

	private void notifyFirstPartComplete() {
		for (UserInfoManagerListener l : listeners) {
			l.onFirstPartComplete();
		}
	}

	private void notifyLoadComplete() {
		for (UserInfoManagerListener l : listeners) {
			l.onUserInfoLoadComplete();
		}
	}

	private void notifyErrorLoading() {
		for (UserInfoManagerListener l : listeners) {
			l.onUserInfoLoadFailed();
		}
	}

	public void registerListener(UserInfoManagerListener listener) {
		// Duplicates are detected with equals, so registering the same listener twice adds it
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(UserInfoManagerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Callbacks fire in the order first part, then load complete, or load failed alone.
	 */
	public static interface UserInfoManagerListener {

		public void onFirstPartComplete();

		public void onUserInfoLoadComplete();

		public void onUserInfoLoadFailed();
	}

}
