package com.obvafen.client.remoting;

import org.restlet.data.Status;

/**
 * A failed server call: the HTTP-like status the client maps the failure to, a client-side message
 * and, when the server sent one, its errorDescription.
 */
public class RpcException extends RuntimeException {

    private final Status status;
    private String serverErrorDescription;

    public RpcException(Status status, String message) {
        super(message);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public String getServerErrorDescription() {
        return serverErrorDescription;
    }

    /**
     * Returns this exception, so it can be set inside a throw statement.
     */
    public RpcException setServerErrorDescription(String serverErrorDescription) {
        this.serverErrorDescription = serverErrorDescription;
        return this;
    }
}
