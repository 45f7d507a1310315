/*
 * Endpoint that returns columns looked up in a table of a named connection by the given key
 * columns.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {
    public String connection;
    public String table;
    public List<String> lookupKeys = new ArrayList<>();
    public List<String> columns = new ArrayList<>();
}
