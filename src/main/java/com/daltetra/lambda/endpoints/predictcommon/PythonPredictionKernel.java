/*
 * Runs the prediction server module in a Python kernel for one endpoint and wraps that kernel as a
 * pooled pipeline. The kernel gets a new responder link, the code environment's folder, a work
 * folder from newWorkDir and the Python-prediction process type. Pipeline hands such a kernel and
 * a StartRequest to the enrich-capable base class, which starts it.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Python kernel that serves one prediction endpoint; codePath goes on its PYTHONPATH. */
public class PythonPredictionKernel extends AbstractLambdaPythonKernel {

    public PythonPredictionKernel(ServiceGenContext ctx, String endpointId, String codeEnv, File codePath) throws IOException {
        super(new ResponderKernelLink(), ctx, endpointId, List.of(codePath.getAbsolutePath()), codeEnvFolder(codeEnv),
                newWorkDir(ctx, endpointId), false, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_PREDICTION);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.apinode.predict.predictionserver";
    }

    /** Custom: codeFile and className; standard: modelFolder (holding model.pkl). Paths are absolute. */
    public static class StartRequest {
        public final LambdaEndpointConfig.EndpointType type;
        public final String modelFolder;
        public final String codeFile;
        public final String className;

        public StartRequest(LambdaEndpointConfig.EndpointType type, String modelFolder, String codeFile, String className) {
            this.type = type;
            this.modelFolder = modelFolder;
            this.codeFile = codeFile;
            this.className = className;
        }
    }

    /** One kernel that has loaded the endpoint's predictor. */
    public static class Pipeline extends PoolablePipelineWithEnrich {
        public Pipeline(ServiceGenContext ctx, String endpointId, String codeEnv, File codePath, StartRequest start) throws Exception {
            // The kernel is only constructed here, and the base constructor starts it with start.
            // If starting fails, construction ends with that exception.
            super(new PythonPredictionKernel(ctx, endpointId, codeEnv, codePath), start);
        }
    }
}
