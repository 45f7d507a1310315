package com.daltetra.lambda.model.api;

/** Steers a call to a generation: the one named, or one drawn from a hash of the key. */
public class PredictionQueryDispatch {
    public String forcedGeneration;
    public String dispatchKey;
}
