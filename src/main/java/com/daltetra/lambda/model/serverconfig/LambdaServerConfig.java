/*
 * Node-wide settings: the request metadata switch, activity monitoring, remapped connections, the
 * bundled connection, and endpoint pool settings, which default to a fresh ServerEndpointConfig.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.connections.DSSConnection;

import java.util.HashMap;
import java.util.Map;

/** config/server.json. */
public class LambdaServerConfig {
    public boolean isRequestMetadataEnabled;
    public ActivityMonitoringSettings activityMonitoringSettings;
    public Map<String, DSSConnection> remappedConnections = new HashMap<>();
    public DSSConnection bundledConnection;
    public ServerEndpointConfig serverEndpointConfig = new ServerEndpointConfig();
}
