package com.daltetra.dip.exceptions;

public class DKUSecurityException extends Exception {
    public DKUSecurityException(String message) {
        super(message);
    }
}
