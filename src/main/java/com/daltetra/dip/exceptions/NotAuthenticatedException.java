package com.daltetra.dip.exceptions;

/** No credentials were given: answered with 401. */
public class NotAuthenticatedException extends DKUSecurityException {
    public NotAuthenticatedException(String message) {
        super(message);
    }
}
