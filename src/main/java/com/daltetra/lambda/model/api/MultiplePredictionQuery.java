/*
 * Batch prediction request with one Item per row, each holding features and context. Dispatch,
 * explanations and advanced options are set once for the whole request.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

public class MultiplePredictionQuery {
    public static class Item {
        public JsonObject features;
        public JsonObject context;
    }

    public static class PyPredictionAdvancedOptions {
    }

    public List<Item> items;
    public PredictionQueryDispatch dispatch;
    public ExplanationsQuery explanations;
    public PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
