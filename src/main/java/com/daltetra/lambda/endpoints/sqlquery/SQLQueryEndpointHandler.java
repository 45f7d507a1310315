package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.lambda.endpoints.functioncommon.SQLEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

/** Answers the rows of the query, its ? bound to the inputs that parameters names. */
public class SQLQueryEndpointHandler extends SQLEndpointHandlerBase<SQLQueryEndpointConfig> {
    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) {
        super(config, config.connection, (connection, input) -> query(connection, config.query, input, config.parameters, 0, null));
    }
}
