/*
 * Serves a custom R prediction function by giving each pooled pipeline its own R function kernel.
 * The kernel runs in the work directory that newWorkDir gives for this endpoint, under the R
 * prediction process type. It is wrapped in an anonymous subclass of PoolablePipelineWithEnrich,
 * together with a start request that reuses the Python function kernel's format: the function
 * name, codeFile resolved against the generation folder, and an empty list. Calls go to the base
 * predictWithPipeline unchanged.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

import java.io.File;
import java.util.List;

/** Serves the R function functionName of the generation's codeFile, which predicts for a data frame, in an R kernel. */
public class CustomRPredictionEndpointHandler extends PredictionEndpointHandlerBase<CustomRPredictionEndpointConfig, PoolablePipelineWithEnrich> {
    public CustomRPredictionEndpointHandler(CustomRPredictionEndpointConfig config) {
        super(config);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PoolablePipelineWithEnrich instantiatePipeline() throws Exception {
        // Each call builds a new kernel and kernel link, so no two pooled pipelines share a
        // kernel.
        RFunctionKernel kernel = new RFunctionKernel(new ResponderKernelLink(), context, config.id,
                AbstractLambdaPythonKernel.newWorkDir(context, config.id), GeneralSettingsDAO.CGrouppableProcessType.R_PREDICTION);
        return new PoolablePipelineWithEnrich(kernel, new PyFunctionKernel.StartRequest(config.functionName,
                new File(context.getGenerationFolder(), config.codeFile), List.of())) {};
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        return predictWithPipeline(startTimeN, pm);
    }
}
