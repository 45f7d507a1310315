package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

/** Rows of past values to forecast from. */
public class ForecastQuery {
    public List<JsonObject> items;
    public PredictionQueryDispatch dispatch;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
