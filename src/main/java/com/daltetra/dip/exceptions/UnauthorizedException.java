package com.daltetra.dip.exceptions;

/** Credentials were given but do not grant access: answered with 403. */
public class UnauthorizedException extends DKUSecurityException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
