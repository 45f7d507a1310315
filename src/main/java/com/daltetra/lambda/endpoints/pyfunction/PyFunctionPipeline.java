/*
 * Builds and starts a Python kernel for one function endpoint, with the generation folder as its
 * code path, and exposes the kernel and its link to callers; destroy stops the kernel.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** One Python kernel that has loaded the endpoint's function. */
public class PyFunctionPipeline implements PoolablePipeline {
    private final PyFunctionKernel kernel;

    public PyFunctionPipeline(PyFunctionEndpointConfig config, ServiceGenContext context) throws Exception {
        File gen = context.getGenerationFolder();
        // Resource folders are configured relative to the generation folder and resolved here to
        // absolute paths, so "res" becomes the absolute path of res inside the generation folder.
        List<String> folders = config.resourceFolders.stream().map(f -> new File(gen, f).getAbsolutePath()).collect(Collectors.toList());
        kernel = new PyFunctionKernel(new ResponderKernelLink(), context, config.id, List.of(gen.getAbsolutePath()),
                AbstractLambdaPythonKernel.codeEnvFolder(config.codeEnv), AbstractLambdaPythonKernel.newWorkDir(context, config.id),
                false, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_FUNCTION);
        // The kernel is started inside the constructor, so every existing pipeline has already
        // sent its start request. The code file is resolved against the generation folder, like
        // the resource folders.
        kernel.startWith(new PyFunctionKernel.StartRequest(config.functionName, new File(gen, config.codeFile), folders));
    }

    public ResponderKernelLink getLink() {
        return kernel.getLink();
    }

    public PyFunctionKernel getKernel() {
        return kernel;
    }

    @Override
    public void destroy() {
        kernel.stop();
    }
}
