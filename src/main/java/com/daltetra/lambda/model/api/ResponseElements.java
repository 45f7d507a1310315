package com.daltetra.lambda.model.api;

/** Parts of every answer: null fields are not written. */
public class ResponseElements {
    public static class Context {
        public String serviceId;
        public String endpointId;
        public String generation;
    }

    /** In microseconds. */
    public static class Timing {
        public Long wait;
        public Long enrich;
        public Long execution;
        public Long functionInternal;
        public Long predictionPredict;
        public Long predictionExplain;
    }
}
