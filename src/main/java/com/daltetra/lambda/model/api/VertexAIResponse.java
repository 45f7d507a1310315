/*
 * Builds Vertex AI's predictions list from prediction result items or function responses. The list
 * is copied, so later changes to the source list do not show in it.
 */
package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;

/** {"predictions": [...]}, one per instance, in order. */
public class VertexAIResponse {
    public List<Object> predictions;

    public VertexAIResponse(PredictionResponse resp) {
        predictions = new ArrayList<>(resp.results);
    }

    public VertexAIResponse(List<FunctionResponse> responses) {
        predictions = new ArrayList<>(responses);
    }
}
