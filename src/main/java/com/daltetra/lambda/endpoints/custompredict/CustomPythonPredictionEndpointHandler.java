package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

/** STUB: compiles only; its issue gives it its behaviour. */
public class CustomPythonPredictionEndpointHandler extends PredictionEndpointHandlerBase<CustomPythonPredictionEndpointConfig, PoolablePipelineWithEnrich> {
    public CustomPythonPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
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
