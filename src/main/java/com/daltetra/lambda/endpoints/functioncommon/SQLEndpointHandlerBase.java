/*
 * Runs SQL-backed endpoints. Each call takes a JDBC connection from a per-endpoint PipelinePool,
 * hands it with the call's JSON input to the subclass's Call, and returns the result with its wait
 * and execution times. A connection goes back to the pool after success, and after any failure it
 * is closed and dropped so it is not handed out again. query binds named JSON inputs to a
 * statement's placeholders and turns rows into JSON objects; lookup builds a quoted SELECT on top
 * of it.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** SQL query and lookup endpoints: each call runs on a pooled JDBC connection. */
public abstract class SQLEndpointHandlerBase<C extends LambdaEndpointConfig> extends FunctionEndpointHandlerBase<C, SQLEndpointHandlerBase.Pipeline> {
    /**
     * A pooled pipeline is one open connection; destroy ignores a failing close so that pool
     * cleanup carries on.
     */
    public record Pipeline(Connection connection) implements PoolablePipeline {
        @Override
        public void destroy() {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /** One call on a connection: the response, null when empty. */
    protected interface Call {
        JsonElement run(Connection connection, JsonObject input) throws SQLException;
    }

    private final String connectionName;
    private final Call call;
    private PipelinePool<Pipeline> pool;
    private Meter requestsMeter;
    private Meter successRequestMeter;
    private Timer totalTimer;

    protected SQLEndpointHandlerBase(C config, String connectionName, Call call) {
        super(config);
        this.connectionName = connectionName;
        this.call = call;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void init(ServiceGenContext context) throws Exception {
        // super.init must come first: it sets serverEndpointConfig, whose pool settings the new
        // pool reads.
        super.init(context);
        String svc = context.getServiceId();
        pool = new PipelinePool<>(this, svc, config.id, serverEndpointConfig.pool);
        requestsMeter = APINodeMetrics.endpointMeter(svc, config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(svc, config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(svc, config.id, "totalProcessing");
        // Opens minPipelines connections now, so an unknown connection name or a failed login
        // makes init fail instead of the first call.
        pool.init();
    }

    @Override
    public Pipeline instantiatePipeline() throws Exception {
        return new Pipeline(connect(connectionName));
    }

    /** Opens the named connection, or the bundled one for an empty name. */
    public static Connection connect(String connectionName) throws Exception {
        DSSConnection c = SpringUtils.getBean(ConnectionsDAO.class).getConnection(connectionName);
        if (c == null) throw new EndpointUnavailableException("Unknown connection '" + connectionName + "'");
        return DriverManager.getConnection(c.url, c.user, SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(c.password));
    }

    @Override
    public void destroy() {
        pool.destroy();
    }

    @Override
    public FunctionResponse run(JsonObject input, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception {
        requestsMeter.mark();
        long start = System.nanoTime();
        // Acquire stays outside the try: if it times out, there is no pipeline to release or
        // destroy.
        Pipeline pipeline = pool.acquire();
        long acquired = System.nanoTime();
        // The timer covers only the work after acquisition, not the wait for a free connection.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
            FunctionResponse resp = new FunctionResponse();
            resp.response = call.run(pipeline.connection(), input);
            resp.responseIsEmpty = resp.response == null;
            // Both timings are in microseconds: 2,500,000 ns spent waiting gives wait = 2500.
            resp.timing.wait = (acquired - start) / 1000;
            resp.timing.execution = (System.nanoTime() - acquired) / 1000;
            successRequestMeter.mark();
            pool.release(pipeline);
            return resp;
        } catch (Throwable t) {
            // Any failure, in the call or while building the response, closes the connection and
            // frees its pool slot instead of returning it; the error is then rethrown unchanged.
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    /** Up to maxRows (0: all) rows, label -> value; values bound as strings of the types sql expects; fills types if given. */
    public static JsonArray query(Connection connection, String sql, JsonObject values, List<String> names, int maxRows, Map<String, Integer> types) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ParameterMetaData pmd = ps.getParameterMetaData();
            // Placeholder i takes the value named names[i-1]. With names [id, city] and values
            // {"id": 7}, placeholder 1 gets "7" and placeholder 2 gets SQL null, since city is
            // missing. Values go in as strings with the placeholder's declared SQL type, which
            // leaves the conversion to the driver.
            for (int i = 1; i <= names.size(); i++) {
                JsonElement v = values.get(names.get(i - 1));
                ps.setObject(i, v == null || v.isJsonNull() ? null : v.getAsString(), pmd.getParameterType(i));
            }
            // Under JDBC, 0 means no row limit.
            ps.setMaxRows(maxRows);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            // Maps each column label to its java.sql.Types code, before any row is read.
            for (int i = 1; types != null && i <= md.getColumnCount(); i++) types.put(md.getColumnLabel(i), md.getColumnType(i));
            JsonArray rows = new JsonArray();
            while (rs.next()) {
                JsonObject row = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Numbers and booleans stay JSON numbers and booleans, and SQL null becomes
                    // JSON null; any other value, dates included, becomes its toString text.
                    row.add(md.getColumnLabel(i), v == null ? null : v instanceof Number n ? new JsonPrimitive(n)
                            : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** The first row of table whose lookupKeys equal the values of that name, or null; types as in query. */
    public static JsonObject lookup(Connection connection, String table, List<String> lookupKeys, JsonObject values, List<String> columns,
                                    Map<String, Integer> types) throws SQLException {
        // With columns [name, age], table people and lookupKeys [id, region], this runs SELECT
        // "name", "age" FROM "people" WHERE "id" = ? AND "region" = ?. It binds the inputs named
        // id and region in that order and fetches at most one row.
        JsonArray rows = query(connection, "SELECT " + columns.stream().map(SQLEndpointHandlerBase::quote).collect(Collectors.joining(", "))
                + " FROM " + quote(table) + " WHERE " + lookupKeys.stream().map(k -> quote(k) + " = ?").collect(Collectors.joining(" AND ")),
                values, lookupKeys, 1, types);
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject();
    }

    private static String quote(String identifier) {
        // Doubling embedded quotes turns a"b into "a""b", so any name stays a single quoted
        // identifier.
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
