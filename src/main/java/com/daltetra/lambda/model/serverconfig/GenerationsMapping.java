package com.daltetra.lambda.model.serverconfig;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Which generations serve the calls, and with which probability. */
public class GenerationsMapping {
    public static class Entry {
        public String generation;
        public double proba;
    }

    public List<Entry> entries = new ArrayList<>();
    public JsonObject auditMetadata;
}
