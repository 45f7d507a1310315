/*
 * Builds the handler object for one endpoint from its config, choosing the handler class by the
 * config's type. The four standard kinds (prediction, causal prediction, forecast, clustering)
 * share one handler class; each other type has its own. Every branch casts the config to the
 * subclass its type implies, so a config whose runtime class does not match its type fails with
 * ClassCastException instead of producing a handler.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.custompredict.CustomPythonPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.custompredict.CustomRPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predict.PredictionEndpointHandler;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.rfunction.RFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

public class EndpointFactory implements IEndpointFactory {

    @Override
    public LambdaEndpointHandler<?> build(LambdaEndpointConfig config, ServiceGenContext context) throws IOException, SQLException, DKUSecurityException {
        // A null type throws NullPointerException at the switch, because switching on an enum
        // dereferences it.
        switch(config.type) {
            // These four cases fall through to one return, so a standard forecast or clustering
            // config must be a PredictionEndpointConfig.
            case STD_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case STD_FORECAST:
            case STD_CLUSTERING:
                return new PredictionEndpointHandler((PredictionEndpointConfig)config);
            case CUSTOM_PREDICTION:
                return new CustomPythonPredictionEndpointHandler((CustomPythonPredictionEndpointConfig)config);
            case CUSTOM_R_PREDICTION:
                return new CustomRPredictionEndpointHandler((CustomRPredictionEndpointConfig)config);
            case R_FUNCTION:
                return new RFunctionEndpointHandler((RFunctionEndpointConfig)config);
            case PY_FUNCTION:
                return new PyFunctionEndpointHandler((PyFunctionEndpointConfig)config);
            case SQL_QUERY:
                return new SQLQueryEndpointHandler((SQLQueryEndpointConfig)config);
            case DATASETS_LOOKUP:
                return new DatasetsLookupEndpointHandler((DatasetsLookupEndpointConfig)config);
        }
        // Reached only for a type with no case above; it throws an Error rather than an exception,
        // so catch blocks for Exception do not stop it.
        throw new Error("unimplemneted");
    }

}
