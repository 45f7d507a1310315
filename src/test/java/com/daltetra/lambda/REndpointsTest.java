/*
 * Checks R endpoints of service r. Two plain R functions run through the run route, and two custom
 * R prediction endpoints are scored through predict-multi. All four use one file, f.R, which is
 * written before the node starts once for the class.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class REndpointsTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        service("r", "{'publicAccess': true, 'endpoints': ["
                + "{'id': 'add', 'type': 'R_FUNCTION', 'codeFile': 'f.R', 'functionName': 'add'},"
                + "{'id': 'fail', 'type': 'R_FUNCTION', 'codeFile': 'f.R', 'functionName': 'fail'},"
                + "{'id': 'reg', 'type': 'CUSTOM_R_PREDICTION', 'codeFile': 'f.R', 'functionName': 'reg'},"
                + "{'id': 'cls', 'type': 'CUSTOM_R_PREDICTION', 'codeFile': 'f.R', 'functionName': 'cls'}]}");
        // reg scores a row as x * 2 plus the length of name. cls labels a row big when x is over
        // 1, else small.
        write("services/r/gen/v1/f.R", String.join("\n",
                "add <- function(a, b) list(sum = a + b)",
                "fail <- function(x) { if (x == 1) stop('bad'); Sys.getpid() }",
                "reg <- function(df) df$x * 2 + nchar(df$name)",
                "cls <- function(df) ifelse(df$x > 1, 'big', 'small')", ""));
        startNode("{}");
    }

    @Test
    void rFunctionRunsAndRecoversFromAnError() throws Exception {
        assertEquals(3, call("/public/api/v1/r/add/run", "{'a': 1, 'b': 2}", null).json().getAsJsonObject("response").get("sum").getAsInt());
        // stop('bad') gives 500, and the next call on the same endpoint must still succeed.
        Reply failed = call("/public/api/v1/r/fail/run", "{'x': 1}", null);
        assertEquals(500, failed.status);
        assertEquals(200, call("/public/api/v1/r/fail/run", "{'x': 0}", null).status);
    }

    /**
     * Sends two rows, x=1 with name ab and x=3 with name abcd, and returns the results array.
     */
    private static JsonArray predict(String endpoint) throws Exception {
        return ok("r/" + endpoint + "/predict-multi",
                "{'items': [{'features': {'x': 1, 'name': 'ab'}}, {'features': {'x': 3, 'name': 'abcd'}}]}").getAsJsonArray("results");
    }

    @Test
    void rPredictionGivesRegressionOrClassificationInRowOrder() throws Exception {
        // For regression, the first row gives 1*2 + 2 = 4 and the second gives 3*2 + 4 = 10, in
        // input order.
        JsonArray reg = predict("reg");
        assertEquals(4.0, reg.get(0).getAsJsonObject().get("prediction").getAsDouble());
        assertEquals(10.0, reg.get(1).getAsJsonObject().get("prediction").getAsDouble());
        // x=1 is not over 1, so the first row is small; x=3 makes the second big.
        JsonArray cls = predict("cls");
        assertEquals("small", cls.get(0).getAsJsonObject().get("prediction").getAsString());
        assertEquals("big", cls.get(1).getAsJsonObject().get("prediction").getAsString());
    }
}
