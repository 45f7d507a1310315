package com.daltetra.lambda.server;

/** A request that breaks a rule of its route: answered with 400. */
public class MalformedRequestException extends RuntimeException {
    public MalformedRequestException(String message) {
        super(message);
    }
}
