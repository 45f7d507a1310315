/*
 * Serves the inherited connections store from the in-memory server config instead of from a file.
 * A read builds a fresh ConnectionsFile from the config's remapped connections and adds the
 * bundled connection under a reserved key. A write splits that key back out into its own field.
 * Both lock on the config object, so a read never sees a half-applied write.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class LambdaConnectionsDAO extends ConnectionsDAO {

    @Autowired private LambdaContext context;

    @Override
    protected ConnectionsFile read() throws IOException {
        LambdaServerConfig config = context.getMandatoryConfig();
        synchronized (config) {
            ConnectionsFile cf = new ConnectionsFile();
            Map<String, DSSConnection> conns = config.remappedConnections;
            // Sized one above the remapped count to leave room for the bundled entry.
            cf.connections = new HashMap<>(conns.size() + 1);
            cf.connections.putAll(conns);
            if (config.bundledConnection != null) {
                cf.connections.put("___dku_bundled", config.bundledConnection);
            }
            return cf;
        }
    }

    @Override
    protected ConnectionsFile readUnsafe() throws IOException {
        return read();
    }

    @Override
    protected void write(ConnectionsFile cf) throws IOException {
        LambdaServerConfig config = context.getMandatoryConfig();
        synchronized (config) {
            Map<String, DSSConnection> conns = new HashMap<>(cf.connections.size());
            conns.putAll(cf.connections);

            // Taking the reserved key out keeps the bundled connection from also landing in the
            // remapped map, so a read followed by a write does not duplicate it.
            config.bundledConnection = conns.remove("___dku_bundled"); // May be null
            config.remappedConnections = conns;
        }
    }
}
