package com.daltetra.lambda.model.serverconfig;

/** state.json of a service. */
public class ServiceState {
    public String mainEndpointId;
    public GenerationsMapping mapping;
}
