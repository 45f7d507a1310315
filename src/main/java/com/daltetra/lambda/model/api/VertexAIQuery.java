/*
 * Converts a Vertex AI request body into a batch prediction query.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** {"instances": [...], "parameters": {...}}: each instance is a feature object. */
public class VertexAIQuery {
    public List<JsonObject> instances;
    public JsonObject parameters;

    public MultiplePredictionQuery toMultiplePredictionQuery() {
        MultiplePredictionQuery mpq = new MultiplePredictionQuery();
        mpq.items = new ArrayList<>();
        // Each instance becomes one item's features, in order. Context, dispatch and the other
        // options stay null, and the parameters object is not carried over.
        for (JsonObject instance : instances) {
            MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
            item.features = instance;
            mpq.items.add(item);
        }
        return mpq;
    }
}
