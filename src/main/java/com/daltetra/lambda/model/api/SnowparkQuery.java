/*
 * Turns a Snowpark-style batch of [rowIndex, object] pairs into indexed items or single prediction
 * queries. Each row keeps its index so that answers can be matched back to it.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** {"data": [[rowIndex, object], ...]}. */
public class SnowparkQuery {
    public List<JsonArray> data;

    public List<Pair<Integer, JsonObject>> toItems() {
        List<Pair<Integer, JsonObject>> items = new ArrayList<>();
        for (JsonArray row : data) {
            // Element 0 must be a number and element 1 an object, or getAsInt and getAsJsonObject
            // throw. For example, [3, {"a":1}] yields the pair (3, {"a":1}).
            items.add(new Pair<>(row.get(0).getAsInt(), row.get(1).getAsJsonObject()));
        }
        return items;
    }

    public List<Pair<Integer, SinglePredictionQuery>> toSinglePredictionQueries() {
        List<Pair<Integer, SinglePredictionQuery>> queries = new ArrayList<>();
        for (Pair<Integer, JsonObject> item : toItems()) {
            SinglePredictionQuery query = new SinglePredictionQuery();
            // Only features is filled; dispatch, explanations and options stay null.
            query.features = item.second;
            queries.add(new Pair<>(item.first, query));
        }
        return queries;
    }
}
