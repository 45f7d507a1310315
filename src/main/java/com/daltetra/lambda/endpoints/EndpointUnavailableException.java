package com.daltetra.lambda.endpoints;

/** The endpoint cannot serve now: its handler did not start, or no pipeline was free in time. */
public class EndpointUnavailableException extends RuntimeException {
    public EndpointUnavailableException(String message) {
        super(message);
    }

    public EndpointUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
