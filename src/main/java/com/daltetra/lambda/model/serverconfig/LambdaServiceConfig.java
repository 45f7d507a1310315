/*
 * A generation's access rules and endpoints. Both lists start empty rather than null.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** config.json of a generation. */
public class LambdaServiceConfig {
    public boolean publicAccess;
    public List<QueryAPIKey> apiKeys = new ArrayList<>();
    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();
}
