package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;

import java.io.File;
import java.util.List;

/** An R kernel: Rscript runs the node's R server, which serves R functions and R predictions. */
public class RFunctionKernel extends AbstractLambdaPythonKernel {

    public RFunctionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, File kernelWorkDir,
                           GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, List.of(), null, kernelWorkDir, false, cGrouppableProcessType);
    }

    /** No Python module: getCommand runs Rscript instead. */
    @Override
    protected String getPythonModule() {
        return null;
    }

    @Override
    protected List<String> getCommand() {
        return List.of("Rscript", new File("src/main/R/apinode-server.R").getAbsolutePath(), String.valueOf(link.getPort()));
    }

    /** Kernel reply: the Python kernel's. */
    public static class FunctionResponse extends PyFunctionKernel.FunctionResponse {
    }
}
