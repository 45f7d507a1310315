/*
 * Declares the Python kernel used by function endpoints and the message types exchanged with it
 * over the link. getPythonModule names the module the base kernel starts, and the nested classes
 * are plain data holders whose public fields carry each message's content.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class PyFunctionKernel extends AbstractLambdaPythonKernel {

    public PyFunctionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir,
                          boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.apinode.predict.functionserver";
    }

    public static class StartRequest {
        public final String codeFilePath;
        public final List<String> resourceFolderPaths;
        public final String functionName;

        /**
         * The code file is stored as an absolute path, resolved against this JVM's working
         * directory, so the value sent does not depend on the kernel's own work directory.
         */
        public StartRequest(String functionName, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    public static class FunctionRequest {
        public JsonObject params;
        public String usedAPIKey;
        public JsonObject httpRequestMetadata;
    }

    /**
     * When ok is false, reason holds the failure text. resp may be null or JSON null for an empty
     * result, and the handlers copy execTimeUS straight into timing.functionInternal.
     */
    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        public JsonElement resp;
        public long execTimeUS;
    }
}
