package com.daltetra.dip.security.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** One audit event: a topic and its members. */
public class AuditObj {
    final JsonObject obj = new JsonObject();

    public AuditObj(String topic) {
        obj.addProperty("topic", topic);
    }

    public AuditObj with(String key, String value) {
        obj.addProperty(key, value);
        return this;
    }

    public AuditObj with(String key, JsonElement value) {
        obj.add(key, value);
        return this;
    }

    public AuditObj withAll(JsonObject members) {
        for (Map.Entry<String, JsonElement> e : members.entrySet()) {
            obj.add(e.getKey(), e.getValue());
        }
        return this;
    }
}
