/*
 * Serves a custom Python predictor. Each pooled pipeline starts a Python prediction kernel in the
 * generation folder, using the config's code environment. The start request gives the absolute
 * path of codeFile and the class name. It leaves empty the model-folder slot that
 * PredictionEndpointHandler fills.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PythonPredictionKernel;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;

/** Serves the predictor class className of the generation's codeFile in a Python kernel. */
public class CustomPythonPredictionEndpointHandler extends PredictionEndpointHandlerBase<CustomPythonPredictionEndpointConfig, PoolablePipelineWithEnrich> {
    public CustomPythonPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
        super(config);
        // Autowired here because the base init reads lmContext, and nothing else wires a handler
        // made with new.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PoolablePipelineWithEnrich instantiatePipeline() throws Exception {
        File gen = context.getGenerationFolder();
        return new PythonPredictionKernel.Pipeline(context, config.id, config.codeEnv, gen,
                new PythonPredictionKernel.StartRequest(config.type, null, new File(gen, config.codeFile).getAbsolutePath(), config.className));
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        return predictWithPipeline(startTimeN, pm);
    }
}
