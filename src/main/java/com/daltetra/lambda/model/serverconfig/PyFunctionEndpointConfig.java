/*
 * Python function endpoint: the code file and function, the code env, and resource folders that
 * PyFunctionPipeline resolves against the generation folder.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class PyFunctionEndpointConfig extends LambdaEndpointConfig {
    public String codeFile;
    public String functionName;
    public String codeEnv;
    public List<String> resourceFolders = new ArrayList<>();
}
