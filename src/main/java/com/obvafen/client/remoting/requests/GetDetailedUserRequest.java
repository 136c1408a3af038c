/*
 * Fetches one user's details by id, optionally with a username that the constructor trims down to
 * a form the pattern accepts. The reply is parsed straight into a DetailedUser. Equality and
 * hashing look at the user id only, so two requests that differ only in username are equal.
 */
package com.obvafen.client.remoting.requests;

import android.text.TextUtils;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.RpcException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.regex.Pattern;

import org.restlet.data.Status;

/**
 * Gets the details of a user.
 *
 */
public class GetDetailedUserRequest extends AbstractRequest<DetailedUser> {

    private String  userId;
    private String  username; // optional username sent along with the user id
    // Find a valid username
    private Pattern usernameValidator = Pattern.compile("^([a-zA-Z\\d])[\\w\\-]+([a-zA-Z\\d])$");

    public GetDetailedUserRequest(VizaarApplication application, RESTClient client, String userId, String username, DataRequestCallback<DetailedUser> callback) {
        super(application, client, callback);
        this.userId = userId;
        // usernameValidator is already set at this point because field initializers run before the
        // constructor body.
        this.username = cleanupUsername(username);
    }

    public GetDetailedUserRequest(VizaarApplication application, RESTClient client, String userId, DataRequestCallback<DetailedUser> callback) {
        this(application, client, userId, null, callback);
    }

    @Override
    public DetailedUser doRequest() {
        String user = client.getUser(authUserId, authAccessToken, userId, username);
        try {
            // Parses directly instead of using convertResult, with the same wrapping of failures
            // into an unprocessable-entity RpcException; deserializeResult plays no part.
            return mapper.readValue(user, DetailedUser.class);
        } catch (Exception e) {
            throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    @Override
    protected DetailedUser deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        GetDetailedUserRequest that = (GetDetailedUserRequest)obj;
        return isEqual(this.userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), userId);
    }

    /**
     * The pattern needs at least three characters: a letter or digit at each end and one or more
     * word characters or hyphens between them. Each failed try drops the last two characters, so
     * "john_doe!!" fails, becomes "john_doe" and is kept once it matches. If no prefix matches, as
     * with "ab", which shrinks to "", the input is returned unchanged; null or empty input is also
     * returned as is.
     */
    private String cleanupUsername(String username) {

        if (!TextUtils.isEmpty(username)) {

            String userCheck = username;

            while (userCheck.length() >= 2) {
                if (usernameValidator.matcher(userCheck).matches()) {
                    username = userCheck;
                    break;
                } else {
                    userCheck = userCheck.substring(0, userCheck.length() - 2); // just cut off 2 letters at a time
                }
            }
        }
        return username;
    }
}
