package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.model.api.PredictionResponse;

/** Scores the rows of a message. */
public interface PredictionStep {
    PredictionResponse predict(PipelineMessage pm) throws Exception;
}
