package com.obvafen.client.remoting;

import org.restlet.data.Status;

/**
 * Server status 4: the server no longer accepts calls from this app version.
 */
public class AppOutdatedException extends RpcException {

    public AppOutdatedException(Status status, String message) {
        super(status, message);
    }
}
