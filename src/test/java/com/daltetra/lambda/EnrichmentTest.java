/*
 * Checks that prediction endpoints fill in features from a database table before predicting: each
 * item's customer_id is looked up in customers, which adds age and city. Two endpoints share one
 * model and differ only in what happens when the key is missing, IGNORE or IMPUTE. The model
 * doubles age when it is a float and turns anything else into a string, so a missing age shows up
 * as "None".
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnrichmentTest extends NodeTestBase {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection is dropped,
     * so the node can reach it through the same URL.
     */
    private static final String URL = "jdbc:h2:mem:enrich;DB_CLOSE_DELAY=-1";

    private static String endpoint(String id, String behavior) {
        return "{'id': '" + id + "', 'type': 'CUSTOM_PREDICTION', 'codeFile': 'm.py', 'className': 'M', 'auditPostEnrichData': true, 'returnPostEnrichData': true,"
                + " 'enrichMapping': [{'table': 'customers', 'lookupKeys': ['customer_id'], 'columns': ['age', 'city'], 'missingLookupKeyBehavior': '" + behavior + "'}]}";
    }

    @BeforeAll
    static void start() throws Exception {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        // Quoted names keep their lower case, which matches the table and column names in
        // enrichMapping.
        c.createStatement().execute("CREATE TABLE \"customers\" (\"customer_id\" INT, \"age\" DOUBLE, \"city\" VARCHAR)");
        c.createStatement().execute("INSERT INTO \"customers\" VALUES (1, 30, 'Paris'), (2, 40, 'Lyon')");
        service("e", "{'publicAccess': true, 'endpoints': [" + endpoint("ign", "IGNORE") + "," + endpoint("imp", "IMPUTE") + "]}");
        write("services/e/gen/v1/m.py", "class M:\n    def predict(self, r):\n"
                + "        return [a * 2 if isinstance(a, float) else str(a) for a in r['age']]\n");
        startNode("{'bundledConnection': {'url': '" + URL + "', 'user': 'sa', 'password': ''}}");
    }

    @Test
    void predictsFromLookedUpColumnsAndIgnoresUnmatchedRows() throws Exception {
        JsonArray results = ok("e/ign/predict-multi",
                "{'items': [{'features': {'customer_id': 1}}, {'features': {'customer_id': 3}}, {'features': {'customer_id': 2}}]}").getAsJsonArray("results");
        // Customer 1 has age 30, doubled to 60.0.
        assertEquals(60.0, results.get(0).getAsJsonObject().get("prediction").getAsDouble());
        assertEquals("Paris", results.get(0).getAsJsonObject().getAsJsonObject("postEnrich").get("city").getAsString());
        JsonObject ignored = results.get(1).getAsJsonObject();
        // Customer 3 has no row, so IGNORE marks the item as ignored instead of predicting it.
        assertTrue(ignored.get("ignored").getAsBoolean());
        assertEquals("LOOKUP_KEY_NOT_FOUND", ignored.get("ignoreReason").getAsString());
        assertEquals(80.0, results.get(2).getAsJsonObject().get("prediction").getAsDouble());
        // The audit line for customer 2 records the enriched values as strings.
        assertTrue(auditLog().contains("\"postEnrich\":{\"customer_id\":\"2\",\"age\":\"40.0\",\"city\":\"Lyon\"}"), auditLog());
    }

    @Test
    void imputesUnmatchedRowsWithEmptyColumns() throws Exception {
        // With IMPUTE the row is kept without an age, and the model's str() turns the missing
        // value into "None".
        assertEquals("None", ok("e/imp/predict", "{'features': {'customer_id': 3}}").getAsJsonObject("result").get("prediction").getAsString());
    }
}
