package com.daltetra.dip;

import com.google.gson.JsonObject;

/** An error of the user's making, sent as 400 with its title, code and payload. */
public class ApplicativeException extends RuntimeException {
    private final String title;
    public String code;
    public JsonObject payload;

    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
