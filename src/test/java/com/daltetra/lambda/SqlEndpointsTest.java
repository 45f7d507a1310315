/*
 * Checks SQL query and table lookup endpoints against an in-memory H2 database that the test fills
 * itself. The node gets that same database both as its bundled connection and as the remap for
 * connection crm. Endpoint lost names a connection that is not remapped. Endpoints are reached
 * through the run route by POST and GET, and through hosted-platform routes.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlEndpointsTest extends NodeTestBase {
    private static final String H2 = "{'url': 'jdbc:h2:mem:sqltest;DB_CLOSE_DELAY=-1', 'user': 'sa', 'password': ''}";
    private static Connection db;

    @BeforeAll
    static void start() throws Exception {
        // Opened before the node starts and held open until closeDb. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database sqltest alive for the life of the JVM, so the node's own connections
        // to the same URL see this table.
        db = DriverManager.getConnection("jdbc:h2:mem:sqltest;DB_CLOSE_DELAY=-1", "sa", "");
        db.createStatement().execute("CREATE TABLE \"people\" (\"id\" INT, \"name\" VARCHAR, \"age\" INT);"
                + " INSERT INTO \"people\" VALUES (1, 'ann', 31), (2, 'bob', 42)");
        service("db", "{'publicAccess': true, 'endpoints': ["
                + "{'id': 'main', 'type': 'SQL_QUERY', 'query': 'SELECT \\'name\\' AS n, \\'age\\' AS a FROM \\'people\\' WHERE \\'age\\' > ? ORDER BY 1', 'parameters': ['min']},"
                + "{'id': 'who', 'type': 'DATASETS_LOOKUP', 'connection': 'crm', 'table': 'people', 'lookupKeys': ['id', 'name'], 'columns': ['age']},"
                + "{'id': 'lost', 'type': 'SQL_QUERY', 'connection': 'nowhere', 'query': 'SELECT 1'}]}");
        startNode("{'bundledConnection': " + H2 + ", 'remappedConnections': {'crm': " + H2 + "}}");
    }

    @AfterAll
    static void closeDb() throws Exception {
        db.close();
    }

    @Test
    void sqlQueryAnswersRowsByPostAndGet() throws Exception {
        // min 30 keeps both rows, ordered by name. The keys come back as N and A because H2
        // upper-cases unquoted aliases.
        assertEquals("[{'N':'ann','A':31},{'N':'bob','A':42}]".replace('\'', '"'),
                ok("db/main/run", "{'min': 30}").get("response").toString());
        // From a query string, min 40 leaves only bob.
        JsonArray rows = ok("db/main/run?min=40", null).getAsJsonArray("response");
        assertEquals(1, rows.size());
        assertEquals(42, rows.get(0).getAsJsonObject().get("A").getAsInt());
        assertTrue(auditLog().contains("\"endpointId\":\"main\""));
    }

    @Test
    void lookupAnswersTheMatchingRowOrAnEmptyResponse() throws Exception {
        // Both lookup keys must match. id 2 with bob finds age 42, returned as one object, while
        // id 2 with ann matches nothing.
        assertEquals("{'age':42}".replace('\'', '"'), ok("db/who/run?id=2&name=bob", null).get("response").toString());
        assertTrue(ok("db/who/run", "{'id': 2, 'name': 'ann'}").get("responseIsEmpty").getAsBoolean());
    }

    @Test
    void unknownConnectionIs503NamingIt() throws Exception {
        Reply r = call("/public/api/v1/db/lost/run", "{}", null);
        assertEquals(503, r.status);
        assertTrue(r.body.contains("nowhere"), r.body);
    }

    @Test
    void hostedRoutesRunTheSqlEndpoints() throws Exception {
        JsonArray predictions = ok("vertex-ai/db/who/predict", "{'instances': [{'id': 1, 'name': 'ann'}, {'id': 2, 'name': 'bob'}]}").getAsJsonArray("predictions");
        assertEquals(31, predictions.get(0).getAsJsonObject().getAsJsonObject("response").get("age").getAsInt());
        assertEquals(42, predictions.get(1).getAsJsonObject().getAsJsonObject("response").get("age").getAsInt());
        // Each snowpark row is a number followed by the input, and the number is echoed with each
        // result. id 9 with no name finds no row.
        JsonArray data = ok("snowpark/db/who/predict", "{'data': [[7, {'id': 2, 'name': 'bob'}], [3, {'id': 9}]]}").getAsJsonArray("data");
        assertEquals(7, data.get(0).getAsJsonArray().get(0).getAsInt());
        assertEquals(3, data.get(1).getAsJsonArray().get(0).getAsInt());
        assertTrue(data.get(1).getAsJsonArray().get(1).getAsJsonObject().get("responseIsEmpty").getAsBoolean());
        // With min 40, this route returns the same single row that main gave above.
        assertEquals(1, ok("sagemaker/invocations", "{'min': 40}").getAsJsonArray("response").size());
    }
}
