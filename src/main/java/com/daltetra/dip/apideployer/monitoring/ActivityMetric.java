package com.daltetra.dip.apideployer.monitoring;

public class ActivityMetric {
    /** The activity figures sent to the deployer, each under its own field name. */
    public enum Type {
        ALL_REQUESTS_IN_COUNT_PER_S("allRequests"),
        ERROR_REQUESTS_IN_COUNT_PER_S("errorRequests"),
        AVG_PROCESSING_TIME_IN_MS_PER_REQUEST("avgProcessingTime"),
        P95_PROCESSING_TIME_IN_MS_PER_REQUEST("p95ProcessingTime");

        private final String rrdFieldName;

        Type(String rrdFieldName) {
            this.rrdFieldName = rrdFieldName;
        }

        public String getRrdFieldName() {
            return rrdFieldName;
        }
    }
}
