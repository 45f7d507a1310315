package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;

/** A started prediction kernel (Python, or any kernel that speaks the same protocol) and the step that queries it. */
public abstract class PoolablePipelineWithEnrich implements PoolablePipeline {
    protected final AbstractLambdaPythonKernel kernel;
    protected final PredictionStep step;

    protected PoolablePipelineWithEnrich(AbstractLambdaPythonKernel kernel, Object startRequest) throws Exception {
        this.kernel = kernel;
        kernel.startWith(startRequest);
        step = new KernelPredictionStep(kernel.getLink());
    }

    @Override
    public void destroy() {
        kernel.stop();
    }
}
