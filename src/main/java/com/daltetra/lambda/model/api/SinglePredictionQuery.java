/*
 * One row's features and context, inherited from Item, plus the request options that a batch query
 * holds at its top level.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionQuery extends MultiplePredictionQuery.Item {
    public PredictionQueryDispatch dispatch;
    public ExplanationsQuery explanations;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
}
