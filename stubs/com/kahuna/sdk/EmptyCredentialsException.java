// Stand-in for the Kahuna marketing-push SDK, which no registry serves: thrown by Kahuna.login for
// credentials without any value.
package com.kahuna.sdk;

public class EmptyCredentialsException extends RuntimeException {

    EmptyCredentialsException(String message) {
        super(message);
    }
}
