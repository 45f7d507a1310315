/*
 * Holds one started kernel, the prediction step wired to that kernel's link, and a cache of SQL
 * connections that enrich uses to add looked-up columns to a message's rows. The constructor
 * starts the kernel with the given start request and then builds a KernelPredictionStep over the
 * kernel's link, so subclasses only choose the kernel and the request. enrich opens each named
 * connection once and keeps it for the pipeline's lifetime. destroy stops the kernel and closes
 * those connections.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.endpoints.functioncommon.SQLEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase.EnrichMapping;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase.MissingLookupKeyBehavior;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A started prediction kernel (Python, or any kernel that speaks the same protocol), the step that queries it, and the connections that enrich its input. */
public abstract class PoolablePipelineWithEnrich implements PoolablePipeline {
    protected final AbstractLambdaPythonKernel kernel;
    protected final PredictionStep step;
    /**
     * Open connections keyed by the mapping's connection name. enrich fills this lazily and reuses
     * each entry across rows and calls, and only destroy closes them.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    protected PoolablePipelineWithEnrich(AbstractLambdaPythonKernel kernel, Object startRequest) throws Exception {
        this.kernel = kernel;
        // The step takes the kernel's link only after startWith has returned. An exception from
        // startWith propagates out of the constructor, so no pipeline is built.
        kernel.startWith(startRequest);
        step = new KernelPredictionStep(kernel.getLink());
    }

    /** Adds each mapping's looked-up columns to the rows; a row whose key has no match gets them empty, or is ignored. */
    void enrich(PipelineMessage pm, List<EnrichMapping> mappings) throws Exception {
        for (EnrichMapping m : mappings) {
            Connection connection = connections.get(m.connection);
            if (connection == null) {
                connection = SQLEndpointHandlerBase.connect(m.connection);
                connections.put(m.connection, connection);
            }
            for (int i = 0; i < pm.table.rows.size(); i++) {
                // Skips rows already marked ignored, whether by the caller or by an earlier
                // mapping. For example, with two mappings, a row that the first marks
                // LOOKUP_KEY_NOT_FOUND is not looked up by the second.
                if (pm.prePredictIgnoreReasons.get(i) != null) continue;
                MemRow row = pm.table.rows.get(i);
                JsonObject keys = new JsonObject();
                // The key object holds each of the mapping's lookup keys, paired with the row's
                // value in that column.
                m.lookupKeys.forEach(k -> keys.addProperty(k, row.get(pm.table.getOrCreateColumn(k))));
                JsonObject found = SQLEndpointHandlerBase.lookup(connection, m.table, m.lookupKeys, keys, m.columns, pm.columnsSQLTypes);
                // A null result counts as a miss. Under IMPUTE the row is kept and only its
                // looked-up columns are set to null below; under IGNORE the row is also marked
                // ignored.
                if (found == null && m.missingLookupKeyBehavior == MissingLookupKeyBehavior.IGNORE) {
                    pm.prePredictIgnoreReasons.set(i, PredictionResponse.IgnoreReason.LOOKUP_KEY_NOT_FOUND);
                }
                for (String column : m.columns) {
                    JsonElement v = found == null ? null : found.get(column);
                    // A column that is absent from the result or is JSON null is stored as null.
                    // Any other value is stored in string form, so a found 42 is written as "42".
                    row.put(pm.table.getOrCreateColumn(column), v == null || v.isJsonNull() ? null : v.getAsString());
                }
            }
        }
    }

    @Override
    public void destroy() {
        kernel.stop();
        // A failed close is swallowed so the remaining connections are still closed.
        for (Connection c : connections.values()) {
            try {
                c.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
