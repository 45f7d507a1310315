/*
 * Turns a pipeline message into records for a prediction kernel, sends them over the responder
 * link, and converts the kernel's answer. The schema comes from the SQL types of the input
 * columns. The request also carries the API key used, the HTTP request metadata and a forecast
 * flag.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.model.api.PredictionResponse;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Sends the records to a prediction kernel and reads its InternalPredictionResponse. */
public class KernelPredictionStep extends AbstractPythonPredictionStep {
    /**
     * Only these java.sql.Types count as numeric; VARCHAR, DATE or BOOLEAN columns, for example,
     * are sent as strings.
     */
    private static final Set<Integer> NUMERIC_SQL_TYPES = Set.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
            Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL);

    private final ResponderKernelLink link;

    public KernelPredictionStep(ResponderKernelLink link) {
        this.link = link;
    }

    @Override
    public PredictionResponse predict(PipelineMessage pm) throws Exception {
        Map<String, SchemaColumn> schemaMap = new HashMap<>();
        pm.columnsSQLTypes.forEach((name, type) -> schemaMap.put(name,
                new SchemaColumn(name, NUMERIC_SQL_TYPES.contains(type) ? SchemaColumn.Type.DOUBLE : SchemaColumn.Type.STRING)));
        PreparedRecords records = toRecords(pm, schemaMap, SpringUtils.getBean(PasswordEncryptionService.class));
        records.obj.addProperty("usedAPIKey", records.usedAPIKey);
        records.obj.add("httpRequestMetadata", records.httpRequestMetadata);
        // True when at least one item to forecast is listed; an empty list sends false.
        records.obj.addProperty("forecast", !pm.itemsToForecast.isEmpty());
        return toResponse(pm, link.execute(records.obj, InternalPredictionResponse.class, "Failed to predict"));
    }
}
