package com.daltetra.dip.connections;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** Named connections, read through read(). */
public abstract class ConnectionsDAO {
    public static class ConnectionsFile {
        public Map<String, DSSConnection> connections = new HashMap<>();
    }

    protected abstract ConnectionsFile read() throws IOException;

    protected abstract ConnectionsFile readUnsafe() throws IOException;

    protected abstract void write(ConnectionsFile cf) throws IOException;

    /** The named connection, or with an empty name the bundled one; null when there is none. */
    public DSSConnection getConnection(String name) throws IOException {
        return read().connections.get(StringUtils.isEmpty(name) ? "___dku_bundled" : name);
    }
}
