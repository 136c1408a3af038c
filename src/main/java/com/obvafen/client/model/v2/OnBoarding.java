/*
 * Carries four onboarding status flags, read from and written to JSON under keys equal to the
 * field names. Each flag defaults to false, so a key missing from the input reads as false, and
 * keys not listed here are skipped when parsing.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * On boarding.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class OnBoarding implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean usernameRegistered;
    private boolean countryChosen;
    /**
     * The JSON key keeps this exact spelling, emailEMConfirmed, through the annotations on its
     * accessors.
     */
    private boolean emailEMConfirmed;
    private boolean newUser;

    @JsonProperty("usernameRegistered")
    public boolean isUsernameRegistered() {
        return usernameRegistered;
    }

    @JsonProperty("usernameRegistered")
    public void setUsernameRegistered(boolean usernameRegistered) {
        this.usernameRegistered = usernameRegistered;
    }

    @JsonProperty("countryChosen")
    public boolean isCountryChosen() {
        return countryChosen;
    }

    @JsonProperty("countryChosen")
    public void setCountryChosen(boolean countryChosen) {
        this.countryChosen = countryChosen;
    }

    @JsonProperty("emailEMConfirmed")
    public boolean isEmailEMConfirmed() {
        return emailEMConfirmed;
    }

    @JsonProperty("emailEMConfirmed")
    public void setEmailEMConfirmed(boolean emailEMConfirmed) {
        this.emailEMConfirmed = emailEMConfirmed;
    }

    @JsonProperty("newUser")
    public boolean isNewUser() {
        return newUser;
    }

    @JsonProperty("newUser")
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }
}
