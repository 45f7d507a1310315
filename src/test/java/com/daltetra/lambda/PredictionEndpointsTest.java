/*
 * Starts a node with one public service, ml, whose endpoints cover custom Python predictors,
 * standard models, causal, forecast and clustering, all backed by the same two Python sources.
 * Doubler returns twice x and raises a 422 error when the first x is negative; Sizer labels x
 * above 1 as big; the pickled Linear model predicts 2x + 3z and forecasts the last v plus one. The
 * expected values in the tests follow from these formulas.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PredictionEndpointsTest extends NodeTestBase {
    private static final String CODE = "from daltetra.apinode.predict import DkuCustomApiException\n"
            + "class Doubler:\n    def predict(self, r):\n"
            + "        if r['x'][0] < 0: raise DkuCustomApiException('negative', 422)\n"
            + "        return [2 * x for x in r['x']]\n"
            + "class Sizer:\n    def predict(self, r): return ['big' if x > 1 else 'small' for x in r['x']]\n"
            + "    def predict_proba(self, r): return [{'big': 0.9, 'small': 0.1} for x in r['x']]\n";
    private static final String MODEL = "class Linear:\n"
            + "    def predict(self, r): return [2 * (x or 0) + 3 * (z or 0) for x, z in zip(r['x'], r['z'])]\n"
            + "    def forecast(self, r): return [{'identifiers': {}, 'timestamps': ['next'], 'forecast': [r['v'][-1] + 1]}]\n";

    private static String ep(String id, String type, String more) {
        return "{'id': '" + id + "', 'type': '" + type + "', " + more + "},";
    }

    @BeforeAll
    static void start() throws Exception {
        // The custom endpoints share Doubler from p.py, and the std endpoints read the same model
        // folder.
        String custom = "'codeFile': 'p.py', 'className': 'Doubler'", std = "'modelFolder': 'model'";
        service("ml", "{'publicAccess': true, 'endpoints': [" + ep("main", "CUSTOM_PREDICTION", custom) + ep("limit", "CUSTOM_PREDICTION", custom)
                + ep("cls", "CUSTOM_PREDICTION", "'codeFile': 'p.py', 'className': 'Sizer', 'testQueries': [{'features': {'x': 3}}]")
                + ep("std", "STD_PREDICTION", std + ", 'outputExplanations': true, 'individualExplanationParams': {'nbExplanations': 1}")
                + ep("java", "STD_PREDICTION", std + ", 'useJava': true") + ep("causal", "STD_CAUSAL_PREDICTION", std)
                + ep("fc", "STD_FORECAST", std) + ep("clu", "STD_CLUSTERING", std) + "]}");
        write("services/ml/gen/v1/p.py", CODE);
        write("services/ml/gen/v1/model/toy.py", MODEL);
        // Runs inside the model folder so that import toy finds toy.py and model.pkl is written
        // there; waitFor blocks until the pickle is written, before the node starts.
        new ProcessBuilder("python3", "-c", "import pickle, toy; pickle.dump(toy.Linear(), open('model.pkl', 'wb'))")
                .directory(new File(dataDir, "services/ml/gen/v1/model")).inheritIO().start().waitFor();
        startNode("{'serverEndpointConfig': {'pool': {'minPipelines': 1, 'maxPipelines': 1, 'acquireTimeoutMs': 20000}}}");
    }

    private static JsonObject result(String path, String body) throws Exception {
        return ok("ml/" + path, body).getAsJsonObject("result");
    }

    @Test
    void customPredictorsAnswerThePredictRoutesAndAuditEachResult() throws Exception {
        // 2 * 2 gives 4.0.
        assertEquals(4.0, result("main/predict", "{'features': {'x': 2}}").get("prediction").getAsDouble());
        JsonObject cls = result("cls/predict", "{'features': {'x': 2}}");
        assertEquals("big", cls.get("prediction").getAsString());
        // Sizer's predict_proba gives big a probability of 0.9 for every row.
        assertEquals(0.9, cls.getAsJsonObject("probas").get("big").getAsDouble());
        JsonArray multi = ok("ml/main/predict-multi", "{'items': [{'features': {'x': 1}}, {'features': {'x': 5}}, {'features': {'x': 3}}]}").getAsJsonArray("results");
        double[] expected = {2, 10, 6};
        // Items 1, 5 and 3 are each doubled to 2, 10 and 6, in input order.
        for (int i = 0; i < 3; i++) assertEquals(expected[i], multi.get(i).getAsJsonObject().get("prediction").getAsDouble());
        // predict-simple takes its features from the query string.
        assertEquals(4.0, call("/public/api/v1/ml/main/predict-simple?x=2", null, null).json().getAsJsonObject("result").get("prediction").getAsDouble());
        // The third item of the batch of three carries batchIdx 2, counting from 0.
        assertTrue(auditLog().contains("\"batchSize\":\"3\",\"batchIdx\":\"2\""));
        // The body {} has no features, so the call answers 400.
        assertEquals(400, call("/public/api/v1/ml/main/predict", "{}", null).status);
        // x = -1 makes Doubler raise with code 422, which becomes the HTTP status.
        assertEquals(422, call("/public/api/v1/ml/main/predict", "{'features': {'x': -1}}", null).status);
        assertEquals(2.0, result("main/predict", "{'features': {'x': 1}}").get("prediction").getAsDouble(), "a new kernel replaces the failed one");
    }

    @Test
    void standardModelsGiveCausalForecastAndClusterResults() throws Exception {
        // Linear with x = 1 and z = 1 gives 2 + 3 = 5.0; the second item below, with x = 0 and z =
        // 2, gives 6.0.
        assertEquals(5.0, result("causal/predict-effect", "{'features': {'x': 1, 'z': 1}}").get("prediction").getAsDouble());
        JsonArray effects = ok("ml/causal/predict-effect-multi", "{'items': [{'features': {'x': 1, 'z': 1}}, {'features': {'x': 0, 'z': 2}}]}").getAsJsonArray("results");
        assertEquals(6.0, effects.get(1).getAsJsonObject().get("prediction").getAsDouble());
        JsonObject fc = ok("ml/fc/forecast", "{'items': [{'v': 1}, {'v': 4}]}").getAsJsonArray("results").get(0).getAsJsonObject();
        // forecast takes the last row's v, which is 4, and adds 1 to give 5.0.
        assertEquals(5.0, fc.getAsJsonArray("forecast").get(0).getAsDouble());
        // Clustering reports the model output of 5 as a cluster label string.
        assertEquals("5.0", result("clu/predict", "{'features': {'x': 1, 'z': 1}}").get("cluster").getAsString());
    }

    @Test
    void explanationsKeepTheLargestContributions() throws Exception {
        JsonObject ice = result("std/predict", "{'features': {'x': 1, 'z': 1}}");
        // At x = z = 1, x contributes 2 and z contributes 3; with one explanation kept, only z
        // remains.
        assertEquals("{\"z\":3.0}", ice.getAsJsonObject("explanations").toString());
        JsonObject shapley = result("std/predict", "{'features': {'x': 1, 'z': 1}, 'explanations': {'method': 'SHAPLEY', 'nExplanations': 2, 'nMonteCarloSteps': 5}}");
        // With two explanations kept, x's contribution of 2.0 is present as well.
        assertEquals(2.0, shapley.getAsJsonObject("explanations").get("x").getAsDouble(), 1e-9);
        // The endpoint configured with useJava answers 400 to a request that asks for
        // explanations.
        assertEquals(400, call("/public/api/v1/ml/java/predict", "{'features': {'x': 1}, 'explanations': {'enabled': true}}", null).status);
    }

    @Test
    void hostedRoutesReachAPredictionEndpoint() throws Exception {
        // Vertex AI instances carry the features directly; the second instance, x = 2, gives 4.0.
        JsonArray vertex = ok("vertex-ai/ml/main/predict", "{'instances': [{'x': 1}, {'x': 2}]}").getAsJsonArray("predictions");
        assertEquals(4.0, vertex.get(1).getAsJsonObject().get("prediction").getAsDouble());
        // Snowpark rows are [index, features], and the second cell of the answer row holds the
        // result, 2 * 3 = 6.0.
        JsonArray row = ok("snowpark/ml/main/predict", "{'data': [[0, {'x': 3}]]}").getAsJsonArray("data").get(0).getAsJsonArray();
        assertEquals(6.0, row.get(1).getAsJsonObject().getAsJsonObject("result").get("prediction").getAsDouble());
        // The route names neither a service nor an endpoint; 14.0 is Doubler's 2 * 7, ml is the
        // only service this node loads, and service set its mainEndpointId to main.
        assertEquals(14.0, ok("sagemaker/invocations", "{'items': [{'features': {'x': 7}}]}").getAsJsonArray("results").get(0).getAsJsonObject().get("prediction").getAsDouble());
    }

    @Test
    void healthcheckRunsTheTestQuery() throws Exception {
        // cls is the only endpoint with test queries, so ServicesService registered its check
        // under "ml.cls" at startup.
        assertTrue(call("/healthcheck", null, null).json().getAsJsonObject("ml.cls").get("healthy").getAsBoolean());
    }

    @Test
    void the21stQueryToAnEndpointIsRefused() throws Exception {
        // Twenty calls succeed on limit, an endpoint that no other test calls.
        for (int i = 0; i < 20; i++) result("limit/predict", "{'features': {'x': 1}}");
        assertEquals(403, call("/public/api/v1/ml/limit/predict", "{'features': {'x': 1}}", null).status);
    }
}
