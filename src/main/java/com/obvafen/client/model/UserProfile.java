/*
 * Account profile read by Jackson that combines contact data (email, names, phones, city) with a
 * nested DetailedUser. hasPhoneNumber matches a number loosely against the stored phone list.
 * toUpdateProfile copies fields from this object, its user and UserInfoManager's stored auth into
 * a new UpdateProfile.
 */
package com.obvafen.client.model;

import android.content.Context;

import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {

    @JsonProperty("canChangePassword")
    private boolean canChangePassword;

    @JsonProperty("email")
    private String email;
    @JsonProperty("firstName")
    private String firstName;
    @JsonProperty("lastName")
    private String lastName;
    @JsonProperty("mobilePhone")
    private String mobilePhone;
    @JsonProperty("user")
    private DetailedUser user;
    @JsonProperty("city")
    private String city;
    /**
     * A list separate from mobilePhone, and the only one that hasPhoneNumber searches.
     */
    @JsonProperty("mobilePhones")
    private ArrayList<String> mobilePhones;

    public boolean isCanChangePassword() {
        return canChangePassword;
    }

    public void setCanChangePassword(boolean canChangePassword) {
        this.canChangePassword = canChangePassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public DetailedUser getUser() {
        return user;
    }

    public void setUser(DetailedUser user) {
        this.user = user;
    }

    public ArrayList<String> getMobilePhones() {
        return mobilePhones;
    }

    public void setMobilePhones(ArrayList<String> mobilePhones) {
        this.mobilePhones = mobilePhones;
    }

    public boolean hasMobilePhones() {
        return mobilePhones != null && !mobilePhones.isEmpty();
    }

    /**
     * A match is equality or either string containing the other, so 5551234 matches a stored
     * +15551234 and the reverse. Null entries are skipped, and a null number gives false. An empty
     * stored entry is contained in any non-null number and so matches it.
     */
    public boolean hasPhoneNumber(String number) {
        if (hasMobilePhones()) {
            for (String mobilePhone : mobilePhones) {
                if (mobilePhone != null && number != null) {
                    if (mobilePhone.equals(number) || number.contains(mobilePhone) || mobilePhone.contains(number)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    @JsonIgnore
    public boolean hasUser() {
        return user != null;
    }

    /**
     * Needs user to be non-null, because six of its getters are called without a check, so call
     * hasUser first. setAuth runs before the copying and may forward the stored auth pair back to
     * UserInfoManager under setAuth's rules. friendPhones, network, password and mobilePhones are
     * not copied.
     */
    @JsonIgnore
    public UpdateProfile toUpdateProfile(Context context){
        UpdateProfile updateProfile = new UpdateProfile();
        updateProfile.setAuth(UserInfoManager.getInstance(context).getAuthId(), UserInfoManager.getInstance(context).getAuthToken(), context);

        updateProfile.email = this.email;
        updateProfile.username = this.user.getUsername();
        updateProfile.coverPic = this.user.getCoverPic();
        updateProfile.profilePic= this.user.getProfilePic();
        updateProfile.bio= this.user.getBio();
        updateProfile.country= this.user.getCountry();
        updateProfile.city= this.getCity();
        updateProfile.mobilePhone= this.mobilePhone;
        updateProfile.location= this.user.getLocation();
        return updateProfile;
    }
}
