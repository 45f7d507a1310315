package com.daltetra.lambda.model.serverconfig;

/** A predictor class of the generation's code. */
public class CustomPythonPredictionEndpointConfig extends PredictionEndpointConfigBase {
    public String codeFile;
    public String className;
    public String codeEnv;
}
