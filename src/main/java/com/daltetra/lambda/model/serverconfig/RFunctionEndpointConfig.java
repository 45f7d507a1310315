/*
 * R function endpoint: the code file and the function to call.
 */
package com.daltetra.lambda.model.serverconfig;

public class RFunctionEndpointConfig extends LambdaEndpointConfig {
    public String codeFile;
    public String functionName;
}
