package com.daltetra.lambda.endpoints.predict;

import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

/** STUB: compiles only; its issue gives it its behaviour. */
public class PredictionEndpointHandler extends PredictionEndpointHandlerBase<PredictionEndpointConfig, PoolablePipelineWithEnrich> {
    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
    }

    @Override
    public PoolablePipelineWithEnrich instantiatePipeline() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) {
        throw new UnsupportedOperationException("not yet");
    }
}
