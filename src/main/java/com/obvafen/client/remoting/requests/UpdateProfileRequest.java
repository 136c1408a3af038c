/*
 * Sends profile changes for the signed-in user, with a flag marking whether this happens during
 * onboarding. It parses the server's JSON reply into an UpdateProfileResponse. No cache hook,
 * equals or hashCode is overridden, so this class evicts no cached profile data itself.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class UpdateProfileRequest extends AbstractRequest<UpdateProfileResponse> {
    private UpdateProfile profile;
    private boolean onboarding;

    public UpdateProfileRequest(VizaarApplication application,
                                RESTClient client,
                                UpdateProfile profile,
                                boolean onboarding,
                                DataRequestCallback<UpdateProfileResponse> callback) {
        super(application, client, callback);
        this.profile = profile;
        this.onboarding = onboarding;
    }


    @Override
    public UpdateProfileResponse doRequest() {
        // The onboarding flag goes to the server unchanged alongside the profile.
        return convertResult(client.updateProfile(authUserId, authAccessToken, profile, onboarding));
    }

    @Override
    protected UpdateProfileResponse deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // A reply that is not valid JSON for UpdateProfileResponse makes Jackson throw
        // JsonParseException or JsonMappingException. Both are IOExceptions and propagate to the
        // caller.
        return mapper.readValue(data, new TypeReference<UpdateProfileResponse>() {
        });
    }
}
