package com.obvafen.client.model.v2;

import com.obvafen.client.model.SocialNetwork;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * How the user proves who they are on log-in, registration and authentication: the network
 * ("FB", "TW", "GP", "EM") and its credentials. It is sent as the "p" object, shaped like the
 * device passport of the push registration: the network under "type" beside the credential
 * fields, e.g. {"type": "FB", "accessToken": "...", "userID": "..."}.
 */
public class Passport {

    private String network;
    private Credentials credentials;

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Unset credential fields are left out. Returns null when the credentials cannot be written.
     */
    public JSONObject getJSON() {
        try {
            JSONObject json = credentials == null ? new JSONObject()
                    : new JSONObject(new ObjectMapper().writeValueAsString(credentials));
            json.putOpt("type", network);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public abstract static class Credentials {

        /**
         * The credentials kind a network signs in with, or null for a network that cannot sign
         * in.
         */
        public static Credentials obtain(String network) {
            if (SocialNetwork.FACEBOOK.equals(network) || SocialNetwork.VKONTAKTE.equals(network)) {
                return new SocialNetworkCredentials();
            } else if (SocialNetwork.TWITTER.equals(network)) {
                return new TwitterCredentials();
            } else if (SocialNetwork.GOOGLE_PLUS.equals(network)) {
                return new GooglePlusCredentials();
            } else if (SocialNetwork.EMAIL.equals(network)) {
                return new EmailCredentials();
            }
            return null;
        }

        /**
         * An OAuth token from the network's SDK and the user's id there.
         */
        public static class SocialNetworkCredentials extends Credentials {

            private String accessToken;
            private String userID;

            @JsonProperty("accessToken")
            public String getAccessToken() {
                return accessToken;
            }

            public void setAccessToken(String accessToken) {
                this.accessToken = accessToken;
            }

            @JsonProperty("userID")
            public String getUserID() {
                return userID;
            }

            public void setUserID(String userID) {
                this.userID = userID;
            }
        }

        /**
         * The OAuth 1 token pair from Twitter and the user's id there.
         */
        public static class TwitterCredentials extends Credentials {

            private String token;
            private String tokenSecret;
            private String userID;

            @JsonProperty("token")
            public String getToken() {
                return token;
            }

            public void setToken(String token) {
                this.token = token;
            }

            @JsonProperty("tokenSecret")
            public String getTokenSecret() {
                return tokenSecret;
            }

            public void setTokenSecret(String tokenSecret) {
                this.tokenSecret = tokenSecret;
            }

            @JsonProperty("userID")
            public String getUserID() {
                return userID;
            }

            public void setUserID(String userID) {
                this.userID = userID;
            }
        }

        /**
         * A one-time server auth code from Google sign-in and the user's id there.
         */
        public static class GooglePlusCredentials extends Credentials {

            private String userID;
            private String oneTimeCode;

            @JsonProperty("userID")
            public String getUserID() {
                return userID;
            }

            public void setUserID(String userID) {
                this.userID = userID;
            }

            @JsonProperty("oneTimeCode")
            public String getOneTimeCode() {
                return oneTimeCode;
            }

            public void setOneTimeCode(String oneTimeCode) {
                this.oneTimeCode = oneTimeCode;
            }
        }

        /**
         * Email log-in: the identifier (an email address or a user name), the password, and the
         * email when the identifier is one.
         */
        public static class EmailCredentials extends Credentials {

            private String email;
            private String identifier;
            private String password;

            @JsonProperty("email")
            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            @JsonProperty("identifier")
            public String getIdentifier() {
                return identifier;
            }

            public void setIdentifier(String identifier) {
                this.identifier = identifier;
            }

            @JsonProperty("password")
            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }
}
