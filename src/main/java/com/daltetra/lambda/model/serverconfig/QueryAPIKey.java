package com.daltetra.lambda.model.serverconfig;

/** An API key of a service: the key may be stored encrypted. */
public class QueryAPIKey {
    public String key;
}
