package com.daltetra.common.server;

import com.google.gson.JsonObject;

/** The JSON body of an error answer. */
public class APIError {
    public String errorType;
    public String message;
    public String title;
    public String code;
    public JsonObject payload;

    public APIError(String errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    /** Carries its own error body. */
    public static class APIErrorException extends RuntimeException {
        public final APIError error;

        public APIErrorException(APIError error) {
            super(error.message);
            this.error = error;
        }
    }
}
