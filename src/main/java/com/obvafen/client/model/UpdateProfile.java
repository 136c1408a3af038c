/*
 * Serializable bundle of profile fields that callers set directly through public fields. setAuth
 * stores the auth pair here and may also hand it to UserInfoManager. hasAuth and
 * hasRegistrationData read auth state from UserInfoManager rather than from these fields.
 */
package com.obvafen.client.model;

import android.content.Context;
import android.text.TextUtils;

import com.obvafen.client.tool.UserInfoManager;

import java.io.Serializable;
import java.util.List;

public class UpdateProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public String network;
    public String profilePic;
    public String coverPic;
    public List<String> friendPhones;
    public String email;
    public String password;
    public String authId;
    public String authToken;
    public String username;
    public String country;
    public String bio;
    public Location location;
    public String mobilePhone;
    public boolean dataUpdated;

    public String city;
    
    public UpdateProfile(){
    	
    }
    
    /**
     * The pair goes to UserInfoManager only when authId is non-empty and authToken is not all
     * digits. TextUtils.isDigitsOnly returns true for an empty token, so an empty token is kept
     * here but not forwarded.
     */
    public void setAuth(String authId, String authToken, Context context) {
        this.authId = authId;
        this.authToken = authToken;
        if (!TextUtils.isEmpty(authId) && !TextUtils.isDigitsOnly(authToken)) {
            UserInfoManager.getInstance(context).setAuth(authId, authToken);
        }
    }

    public String getAuthId() {
        return authId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean hasAuth(Context context) {
        return UserInfoManager.getInstance(context).hasAuth();
    }


    public boolean hasPicture() {
        return (!TextUtils.isEmpty(this.profilePic));
    }

    public boolean hasNetwork() {
        return (!TextUtils.isEmpty(this.network));
    }


    /**
     * Needs auth in UserInfoManager plus a non-empty country and username; the local authId field
     * is not consulted.
     */
    public boolean hasRegistrationData(Context context) {
        return (hasAuth(context) && !TextUtils.isEmpty(this.country) && !TextUtils.isEmpty(this.username));
    }
}
