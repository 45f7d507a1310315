package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** A query with ? placeholders, bound in order to the inputs that parameters names. */
public class SQLQueryEndpointConfig extends LambdaEndpointConfig {
    public String connection;
    public String query;
    public List<String> parameters = new ArrayList<>();
}
