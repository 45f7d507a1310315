package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.lambda.endpoints.functioncommon.SQLEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;

/** Answers the first row of the table whose lookup keys equal the inputs of the same name. */
public class DatasetsLookupEndpointHandler extends SQLEndpointHandlerBase<DatasetsLookupEndpointConfig> {
    public DatasetsLookupEndpointHandler(DatasetsLookupEndpointConfig config) {
        super(config, config.connection, (connection, input) -> lookup(connection, config.table, config.lookupKeys, input, config.columns, null));
    }
}
