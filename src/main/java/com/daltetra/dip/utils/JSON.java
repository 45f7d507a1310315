package com.daltetra.dip.utils;

import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.function.Function;

/**
 * The one Gson of the node. Endpoint configs and activity settings are read as the subclass that
 * their "type" names.
 */
public class JSON {
    private static final Gson plain = new Gson();

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(LambdaEndpointConfig.class, byType(t -> LambdaEndpointConfig.EndpointType.valueOf(t).configClass))
            .registerTypeAdapter(ActivityMonitoringSettings.class, byType(ActivityMonitoringSettings::classForType))
            .create();

    private static <T> JsonDeserializer<T> byType(Function<String, Class<? extends T>> classForType) {
        return (json, typeOfT, ctx) -> {
            JsonElement type = json.getAsJsonObject().get("type");
            if (type == null) throw new JsonParseException("Missing 'type' in " + json);
            return plain.fromJson(json, classForType.apply(type.getAsString()));
        };
    }

    public static String json(Object o) {
        return gson.toJson(o);
    }

    public static <T> T parse(String s, Class<T> clazz) {
        return gson.fromJson(s, clazz);
    }

    public static <T> T parse(JsonElement e, Class<T> clazz) {
        return gson.fromJson(e, clazz);
    }

    public static JsonObject toJsonObject(Object o) {
        return o == null ? null : gson.toJsonTree(o).getAsJsonObject();
    }
}
