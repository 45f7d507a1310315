/*
 * Base endpoint config holding id and type. Each EndpointType carries the config subclass for that
 * kind of endpoint. Several types share one class: STD_PREDICTION, STD_CAUSAL_PREDICTION,
 * STD_FORECAST and STD_CLUSTERING all map to PredictionEndpointConfig.
 */
package com.daltetra.lambda.model.serverconfig;

/** One endpoint of a generation, read as the subclass that its type names. */
public class LambdaEndpointConfig {
    public enum EndpointType {
        STD_PREDICTION(PredictionEndpointConfig.class),
        STD_CAUSAL_PREDICTION(PredictionEndpointConfig.class),
        STD_FORECAST(PredictionEndpointConfig.class),
        STD_CLUSTERING(PredictionEndpointConfig.class),
        CUSTOM_PREDICTION(CustomPythonPredictionEndpointConfig.class),
        CUSTOM_R_PREDICTION(CustomRPredictionEndpointConfig.class),
        R_FUNCTION(RFunctionEndpointConfig.class),
        PY_FUNCTION(PyFunctionEndpointConfig.class),
        SQL_QUERY(SQLQueryEndpointConfig.class),
        DATASETS_LOOKUP(DatasetsLookupEndpointConfig.class);

        /**
         * The class the endpoint's config is read as; it is fixed for each constant.
         */
        public final Class<? extends LambdaEndpointConfig> configClass;

        EndpointType(Class<? extends LambdaEndpointConfig> configClass) {
            this.configClass = configClass;
        }
    }

    public String id;
    public EndpointType type;
}
