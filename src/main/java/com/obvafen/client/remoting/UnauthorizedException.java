package com.obvafen.client.remoting;

import org.restlet.data.Status;

/**
 * Server status 3: the credentials sent are not (or no longer) valid.
 */
public class UnauthorizedException extends RpcException {

    public UnauthorizedException(Status status, String message) {
        super(status, message);
    }
}
