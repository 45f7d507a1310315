/*
 * Builds and starts an R kernel for one R function endpoint, exposes the kernel and its link, and
 * stops the kernel on destroy.
 */
package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.io.File;
import java.util.List;

/** One R kernel that has loaded the endpoint's function. */
public class RFunctionPipeline implements PoolablePipeline {
    private final RFunctionKernel kernel;

    public RFunctionPipeline(RFunctionEndpointConfig config, ServiceGenContext context) throws Exception {
        kernel = new RFunctionKernel(new ResponderKernelLink(), context, config.id, AbstractLambdaPythonKernel.newWorkDir(context, config.id),
                GeneralSettingsDAO.CGrouppableProcessType.R_FUNCTION);
        // Reuses the Python function start request, with the code file resolved against the
        // generation folder. The resource folder list is empty because the R endpoint config has
        // no resource folders.
        kernel.startWith(new PyFunctionKernel.StartRequest(config.functionName, new File(context.getGenerationFolder(), config.codeFile), List.of()));
    }

    public ResponderKernelLink getLink() {
        return kernel.getLink();
    }

    public RFunctionKernel getKernel() {
        return kernel;
    }

    @Override
    public void destroy() {
        kernel.stop();
    }
}
