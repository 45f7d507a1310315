package com.daltetra.lambda.model.serverconfig;

/** An R function that predicts for a data frame. */
public class CustomRPredictionEndpointConfig extends PredictionEndpointConfigBase {
    public String codeFile;
    public String functionName;
}
