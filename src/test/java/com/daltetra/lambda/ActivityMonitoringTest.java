/*
 * Checks that the activity task posts per-endpoint metrics of deployed services to a local HTTP
 * receiver configured as the activity server. Service dep has two generations, v1 with endpoint f
 * and v2 with f and g. Service nodep has one generation but a state.json without audit metadata,
 * and the payload must carry only dep's lines. The receiver records the Authorization header and
 * the decoded body for the assertions.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.monitoring.SendActivityTask;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActivityMonitoringTest extends NodeTestBase {
    private static final String GEN = "{'publicAccess': true, 'endpoints': [%s]}";
    private static final String EP = "{'id': '%s', 'type': 'PY_FUNCTION', 'codeFile': 'f.py', 'functionName': 'f'}";
    private static HttpServer receiver;
    /**
     * Volatile because the receiver handler writes them on the HTTP server's thread and the tests
     * read them on their own thread.
     */
    private static volatile String payload, auth;
    /**
     * The status the receiver answers with; refusedPostFails sets it to 403 and then restores it.
     */
    private static volatile int status = 200;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the server
        // config.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            auth = ex.getRequestHeaders().getFirst("Authorization");
            payload = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        receiver.start();
        String f = String.format(EP, "f");
        service("dep", String.format(GEN, f), String.format(GEN, f + "," + String.format(EP, "g")));
        for (String g : new String[]{"v1", "v2"}) write("services/dep/gen/" + g + "/f.py", "def f():\n    return 1\n");
        service("nodep", String.format(GEN, f));
        // Overwrites the state written by service, dropping auditMetadata and its deployment id,
        // so nodep is mounted but has no deployment to report.
        write("services/nodep/state.json", "{'mapping': {'entries': [{'generation': 'v1', 'proba': 1}]}}");
        startNode("{'activityMonitoringSettings': {'type': 'PUSH_EXPLICIT', 'activityServerAPIURL': 'http://127.0.0.1:"
                + receiver.getAddress().getPort() + "/', 'apiKey': 'KEY'}}");
        SpringUtils.getBean(ActivityMonitoringService.class).cancelSchedule();
    }

    @AfterAll
    static void stopReceiver() {
        receiver.stop(0);
    }

    @Test
    void sendsEveryEndpointOfMountedGenerationsAndSkipsServiceWithoutDeployment() throws Exception {
        // Each call to f goes to v1 or v2 at random; f exists in both, so all three succeed.
        for (int i = 0; i < 3; i++) assertEquals(200, call("/public/api/v1/dep/f/run", "{}", null).status);
        new SendActivityTask().sendActivityToDeployer();
        assertEquals("Basic S0VZOg==", auth);
        assertTrue(payload.startsWith("graphitePayload="), payload);
        // Skips the 16 characters of the "graphitePayload=" prefix; each remaining line is a
        // metric name, a space and a value.
        List<String> lines = Arrays.asList(payload.substring(16).split("\n"));
        // Every line is prefixed by dep's deploymentId from the state written by service, "dep-"
        // plus "dep", so no line comes from nodep.
        assertTrue(lines.stream().allMatch(l -> l.startsWith("dep-dep.")), payload);
        String rate = lines.stream().filter(l -> l.startsWith("dep-dep.f.allRequests ")).findFirst().orElseThrow();
        assertTrue(Double.parseDouble(rate.split(" ")[1]) > 0, rate);
        for (String l : new String[]{"f.errorRequests", "f.avgProcessingTime", "f.p95ProcessingTime", "g.allRequests"}) {
            assertTrue(lines.stream().anyMatch(x -> x.startsWith("dep-dep." + l + " ")), l);
        }
        // g exists only in v2 and is never called, so it has a request count but no timing.
        assertFalse(payload.contains("g.avgProcessingTime"), "no timing for an uncalled endpoint");
    }

    @Test
    void refusedPostFails() {
        status = 403;
        try {
            assertThrows(IOException.class, () -> new SendActivityTask().sendActivityToDeployer());
        } finally {
            // Restored in finally so that a failed assertion does not leave later posts refused.
            status = 200;
        }
    }
}
