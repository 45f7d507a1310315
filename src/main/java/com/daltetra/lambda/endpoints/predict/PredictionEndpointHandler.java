/*
 * Serves a standard model. Each pooled pipeline starts a Python prediction kernel on the model
 * folder, which is modelFolder resolved under the generation folder. The start request carries the
 * model type and that folder's absolute path, with no code file or class; the custom Python
 * handler supplies those instead. Calls go straight to predictWithPipeline.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PythonPredictionKernel;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;

/** Serves a standard model (prediction, causal, forecast, clustering): model.pkl of modelFolder in a Python kernel. */
public class PredictionEndpointHandler extends PredictionEndpointHandlerBase<PredictionEndpointConfig, PoolablePipelineWithEnrich> {
    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
        // Autowired in the constructor because the base init reads lmContext.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PoolablePipelineWithEnrich instantiatePipeline() throws Exception {
        File folder = new File(context.getGenerationFolder(), config.modelFolder);
        return new PythonPredictionKernel.Pipeline(context, config.id, config.codeEnv, folder,
                new PythonPredictionKernel.StartRequest(config.type, folder.getAbsolutePath(), null, null));
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        return predictWithPipeline(startTimeN, pm);
    }
}
