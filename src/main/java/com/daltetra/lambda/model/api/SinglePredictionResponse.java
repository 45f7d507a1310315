/*
 * Single-row view of a PredictionResponse: its first result plus the same timing and context
 * objects. Empty results make get(0) throw IndexOutOfBoundsException.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionResponse {
    public PredictionResponse.PredictionResponseItem result;
    public ResponseElements.Timing timing;
    public ResponseElements.Context apiContext;

    public SinglePredictionResponse(PredictionResponse resp) {
        result = resp.results.get(0);
        timing = resp.timing;
        apiContext = resp.apiContext;
    }
}
