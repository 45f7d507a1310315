/*
 * Prediction results, one item per input row, with a PredictionResponseItem subclass for each kind
 * of model output, plus timing and context for the request. Each item records whether its row was
 * ignored and why, and can carry the post-enrich input. results and timing start allocated, while
 * apiContext stays null until it is set.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredictionResponse {
    public enum IgnoreReason {
        /**
         * The only reason; enrich sets it when a lookup misses under IGNORE.
         */
        LOOKUP_KEY_NOT_FOUND
    }

    public static class PredictionResponseItem {
        public boolean ignored;
        public IgnoreReason ignoreReason;
        public JsonObject postEnrich;
        /**
         * Gson skips transient fields when writing the response. Each item allocates its own
         * object, so callers can add elements to it directly.
         */
        public transient JsonObject additionalAuditElements = new JsonObject();
    }

    public static class RegressionResponseItem extends PredictionResponseItem {
        public double prediction;
        public Map<String, Double> explanations;
    }

    public static class ClassificationResponseItem extends PredictionResponseItem {
        public String prediction;
        public Map<String, Double> probas;
        public Map<String, Double> explanations;
    }

    public static class ObjectDetectionResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }

    public static class TimeseriesForecastingResponseItem extends PredictionResponseItem {
        public JsonObject identifiers;
        public List<String> timestamps;
        public List<Double> forecast;
    }

    public static class CausalPredictionResponseItem extends PredictionResponseItem {
        public double prediction;
    }

    public static class ArbitraryPrimitiveResponseItem extends PredictionResponseItem {
        public JsonPrimitive prediction;
    }

    public static class ArbitraryObjectResponseItem extends PredictionResponseItem {
        public JsonObject prediction;
    }

    public static class ArbitraryArrayResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }

    public static class ClusteringResponseItem extends PredictionResponseItem {
        public String cluster;
    }

    public List<PredictionResponseItem> results = new ArrayList<>();
    public ResponseElements.Timing timing = new ResponseElements.Timing();
    public ResponseElements.Context apiContext;
}
