/*
 * Holds the result of an auth call: the auth data, the user profile, onboarding flags and a
 * guessed location, all bound from JSON by Jackson. The four onboarding flags live either in the
 * nested OnBoarding object or in this class's own fields. While onboarding is non-null, each flag
 * getter and setter goes through it. Otherwise the local fields are used.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.Auth;
import com.obvafen.client.model.UserProfile;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResult implements Serializable
{

	private static final long serialVersionUID = 1L;

	private Auth auth;

	private UserProfile profile;

	private boolean newUser;
	private boolean usernameRegistered;
	private boolean countryChosen;
	private boolean emailEMConfirmed;
	private OnBoarding onboarding;

	private String guessCountry;
	private String guessCity;

	@JsonProperty("newUser")
	public boolean isNewUser()
	{
		// Example: if the JSON sets newUser to true before the onboarding key, the true lands in
		// the local field. Once onboarding is set, this getter reads onboarding's value instead,
		// so the earlier true is no longer seen.
		return onboarding!=null ? onboarding.isNewUser() : newUser;
	}

	@JsonProperty("newUser")
	public void setNewUser(boolean newUser)
	{
		if(onboarding!=null)
			onboarding.setNewUser(newUser);
		else
			this.newUser = newUser;
	}

	@JsonProperty("usernameRegistered")
	public boolean isUsernameRegistered()
	{
		return onboarding!=null ? onboarding.isUsernameRegistered() : usernameRegistered;
	}

	@JsonProperty("usernameRegistered")
	public void setUsernameRegistered(boolean usernameRegistered)
	{
		if(onboarding!=null)
			onboarding.setUsernameRegistered(usernameRegistered);
		else
			this.usernameRegistered = usernameRegistered;
	}

	/**
	 * The auth object travels under the short JSON key a.
	 */
	@JsonProperty("a")
	public Auth getAuth()
	{
		return auth;
	}

	@JsonProperty("a")
	public void setAuth(Auth auth)
	{
		this.auth = auth;
	}

	@JsonProperty("profile")
	public UserProfile getProfile()
	{
		return profile;
	}

	@JsonProperty("profile")
	public void setProfile(UserProfile profile)
	{
		this.profile = profile;
	}

	@JsonProperty("countryChosen")
	public boolean isCountryChosen()
	{
		return onboarding!=null ? onboarding.isCountryChosen() : countryChosen;
	}

	@JsonProperty("countryChosen")
	public void setCountryChosen(boolean countryChosen)
	{
		if(onboarding!=null)
			onboarding.setCountryChosen(countryChosen);
		else
			this.countryChosen = countryChosen;
	}

	@JsonProperty("emailEMConfirmed")
	public boolean isEmailEMConfirmed()
	{
		return onboarding!=null ? onboarding.isEmailEMConfirmed() : emailEMConfirmed;
	}

	@JsonProperty("emailEMConfirmed")
	public void setEmailEMConfirmed(boolean emailEMConfirmed)
	{
		if(onboarding!=null)
			onboarding.setEmailEMConfirmed(emailEMConfirmed);
		else
			this.emailEMConfirmed = emailEMConfirmed;
	}

	/**
	 * True only when a profile exists and that profile itself reports a user; hasProfile checks
	 * the first part alone.
	 */
	@JsonIgnore
	public boolean hasUser()
	{
		return profile!=null && profile.hasUser();
	}

	@JsonIgnore public boolean hasProfile()
	{
		return profile!=null;
	}

	@JsonProperty("onboarding")
	public OnBoarding getOnboarding()
	{
		return onboarding;
	}

	@JsonProperty("onboarding")
	public void setOnboarding(OnBoarding onboarding)
	{
		this.onboarding = onboarding;
	}

	@JsonProperty("guessCountry")
	public String getGuessCountry()
	{
		return guessCountry;
	}

	@JsonProperty("guessCountry")
	public void setGuessCountry(String guessCountry)
	{
		this.guessCountry = guessCountry;
	}

	/**
	 * The JSON key is guessCapital, while the Java property is guessCity.
	 */
	@JsonProperty("guessCapital")
	public String getGuessCity()
	{
		return guessCity;
	}

	@JsonProperty("guessCapital")
	public void setGuessCity(String guessCity)
	{
		this.guessCity = guessCity;
	}
}
