/*
 * Unchecked error carrying a status, message and action, plus optional scope details parsed from
 * JSON. HandledDataRequestCallback uses those details to ask for missing scopes, and
 * WebServiceGlobalResponseHandler reads action directly.
 */
package com.obvafen.client.remoting;

import android.text.TextUtils;

import com.obvafen.client.model.v2.AuthorizeOAuthScopesInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.restlet.data.Status;

public class AuthorizeOAuthScopesException extends RuntimeException
{

    protected Status status;

    protected String message;

    protected String action;

    private AuthorizeOAuthScopesInfo info;

    public AuthorizeOAuthScopesException(Status status, String message, String action)
    {
        this.status = status;
        this.message = message;
        this.action = action;
    }

    public AuthorizeOAuthScopesException(Status status, String message, String action, String json)
    {
        this.status = status;
        this.message = message;
        this.action = action;

        // Empty or unparsable JSON leaves info null, so hasInfo() is false and callers fall back
        // to a generic error.
        if (!TextUtils.isEmpty(json))
        {

            ObjectMapper mapper = new ObjectMapper();

            try
            {
                info = mapper.readValue(json, AuthorizeOAuthScopesInfo.class);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * Returns the stored field, since no message is handed to the RuntimeException constructor.
     */
    @Override
    public String getMessage()
    {
        return message;
    }

    public boolean hasInfo()
    {
        return info != null;
    }

    public AuthorizeOAuthScopesInfo getInfo()
    {
        return info;
    }
}
