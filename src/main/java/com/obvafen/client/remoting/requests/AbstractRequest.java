package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Auth;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.RpcException;
import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

import org.restlet.data.Status;

/**
 * This is the super class of each request. It loads the auth details, performs the request
 * and converts the server output into the result type.
 */
public abstract class AbstractRequest<T> {

    /**
     * Responsible for parsing data into and out of the request.
     */
    protected static ObjectMapper mapper = new ObjectMapper();

    /**
     * Whether or not this is a retry.
     */
    protected boolean isRetry;

    /**
     * Auth details.
     */
    protected String authAccessToken;
    protected String authUserId;
    protected Auth auth;

    /**
     * Other details.
     */
    protected VizaarApplication application;
    protected RESTClient client;
    protected DataRequestCallback<T> callback;
    private boolean bypassCache;

    static {
        // Configured once before any request can use the shared mapper. Empty strings read as null
        // objects, and a lone value is accepted where a list is expected. Nulls for primitives
        // take the default, and unknown fields or unresolvable subtypes don't fail parsing.
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Untyped floating-point values become BigDecimal. No setAccessible calls are made, so
        // only accessible members are bound.
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
        mapper.configure(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
    }

    public AbstractRequest(VizaarApplication application, RESTClient client, DataRequestCallback<T> callback) {
        this.application = application;
        this.client = client;
        this.callback = callback;
        bypassCache = false; // by default
    }

    public DataRequestCallback<T> getCallback() {
        return callback;
    }

    public static ObjectMapper getRequestMapper() {
        return mapper;
    }

    /**
     * Perform the actual request.
     */
    public T executeRequest() {
        // Get the auth details for this request
        authUserId = UserInfoManager.getInstance(application).getAuthId();
        // Both values are read again on every execution, just before doRequest, so subclasses
        // always see the current id and token.
        authAccessToken = UserInfoManager.getInstance(application).getAuthToken();
        // Now do the request
        return doRequest();
    }

    /**
     * Every subclass need to implement this method to do the actual request.
     *
     * @return The result of the request.
     */
    public abstract T doRequest();

    /**
     * this is the server output data to desired output data type convertion process, which is implememted by specific request.
     *
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    protected abstract T deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException;

    /**
     * Any failure, checked or runtime, becomes an RpcException with status 422 that carries only
     * the original message.
     */
    protected T convertResult(String data) {
        T result = null;
        try {
            result = deserializeResult(data);
        } catch (Exception e) {
            throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
        }
        return result;
    }

    /**
     * Whether the whole cache entries should be invalidated.
     */
    public boolean invalidateAll() {
        return false;
    }

    /**
     * Requests are used as keys in the request cache, so equals and hashCode decide which requests
     * share a result. Here any two of the same class match, and subclasses narrow this with their
     * own fields.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || getClass() == obj.getClass();
    }

    /**
     * Null-safe comparison: two nulls compare equal.
     */
    protected boolean isEqual(Object object, Object equals) {
        return equals == null ? object == null : equals.equals(object);
    }

    @Override
    public int hashCode() {
        // Always 31 for every request, so subclasses mix their own fields into this value.
        return Objects.hashCode(0);
    }

    public boolean getBypassCache() {
        return bypassCache;
    }

    public void setBypassCache(boolean bypassCacheReading) {
        this.bypassCache = bypassCacheReading;
    }

    /**
     * Some requests have state they need to update in the active requests cache when they're finished.
     */
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> requestCache) {
    }
}
