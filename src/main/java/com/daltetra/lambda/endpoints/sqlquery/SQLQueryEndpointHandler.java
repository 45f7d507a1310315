package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.google.gson.JsonObject;

/** STUB: compiles only; its issue gives it its behaviour. */
public class SQLQueryEndpointHandler extends FunctionEndpointHandlerBase<SQLQueryEndpointConfig, PoolablePipeline> {
    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) {
        super(config);
    }

    @Override
    public PoolablePipeline instantiatePipeline() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void destroy() {
    }

    @Override
    public FunctionResponse run(JsonObject input, QueryAPIKey queryAPIKey, RequestMetadata requestMetadata) {
        throw new UnsupportedOperationException("not yet");
    }
}
