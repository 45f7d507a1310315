package com.daltetra.lambda.controllers;

import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class LambdaControllerUtils {
    /** Query parameters as a JSON object of strings: a repeated name gives an array. */
    public static JsonObject makeObjectFromReqParams(Map<String, String[]> params) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            if (e.getValue().length == 1) {
                obj.addProperty(e.getKey(), e.getValue()[0]);
            } else {
                JsonArray arr = new JsonArray();
                for (String v : e.getValue()) arr.add(v);
                obj.add(e.getKey(), arr);
            }
        }
        return obj;
    }

    /** The query parameters as the features of one prediction. */
    public static SinglePredictionQuery httpGETReqToPredictionQuery(HttpServletRequest req) {
        SinglePredictionQuery query = new SinglePredictionQuery();
        query.features = makeObjectFromReqParams(req.getParameterMap());
        return query;
    }
}
