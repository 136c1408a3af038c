/*
 * Authenticates the user with a Passport plus location, locale and device ID, and parses the
 * server reply into an AuthResult. doRequest sends these along with any credentials already held
 * by the base class, then passes the raw string to convertResult. Afterwards alterCache evicts the
 * cached friends list and the Facebook group and account lookups, so they are fetched again after
 * the login changes.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.v2.AuthResult;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.requests.MyFriendsRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class AuthenticateRequest extends AbstractRequest<AuthResult>
{
    private Passport passport;
    private String   locale;
    private Location location;
    private String   deviceId;

    /**
     * The constructor takes location before locale, while the client call receives them in the
     * order location then locale too; callers must keep the argument order straight, as both
     * string-like inputs would otherwise be swapped silently only for locale and deviceId.
     */
    public AuthenticateRequest(final VizaarApplication application,
                               final RESTClient client,
                               final Passport passport,
                               final Location location,
                               final String locale,
                               final String deviceId,
                               final DataRequestCallback<AuthResult> callback)
    {
        super(application, client, callback);

        this.passport = passport;
        this.locale = locale;
        this.location = location;
        this.deviceId = deviceId;
    }

    @Override
    public AuthResult doRequest()
    {
        // Sends authUserId and authAccessToken as they stand before this login, alongside the new
        // passport data.
        return convertResult(client.authenticate(authUserId, authAccessToken, passport, location, locale, deviceId));
    }

    @Override
    protected AuthResult deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
        return mapper.readValue(result, new TypeReference<AuthResult>() {});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache)
    {
        // Each invalidate drops the cached entry whose key equals the throwaway request built
        // here; the null and false arguments serve only to form those keys.
        cache.invalidate(new MyFriendsRequest(application, client, null, null, false, null, null));
        cache.invalidate(new GetFacebookGroupsRequest(application, client, null));
        cache.invalidate(new GetFacebookAccountsRequest(application, client, null));
    }
}
