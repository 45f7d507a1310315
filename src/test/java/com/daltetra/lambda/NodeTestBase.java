/*
 * Gives each test class a node started over a temporary DATADIR that the class writes itself:
 * services, their generations and state.json, then config/server.json, after which the node starts
 * on a free port. Files and request bodies are written with single quotes swapped for double
 * quotes, so tests can write JSON inline. The static dataDir and node are shared by a class's
 * tests and reset after all of them run, so the next class starts from a new folder.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.lambda.server.LambdaServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;

/** Runs a node on a free port over a DATADIR that the test writes. */
public abstract class NodeTestBase {
    protected static File dataDir;
    protected static LambdaServer node;

    protected static void write(String path, String content) throws IOException {
        // Created on the first write, so a class's setup fixes the folder before startNode runs.
        if (dataDir == null) dataDir = Files.createTempDirectory("apinode-test").toFile();
        File f = new File(dataDir, path);
        f.getParentFile().mkdirs();
        // Every single quote becomes a double quote, in Python code too, where both kinds of quote
        // are valid.
        Files.writeString(f.toPath(), content.replace('\'', '"'));
    }

    /** A service with one generation per config given, v1, v2...; the mapping splits calls evenly. */
    protected static void service(String id, String... generationConfigs) throws IOException {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < generationConfigs.length; i++) {
            write("services/" + id + "/gen/v" + (i + 1) + "/config.json", generationConfigs[i]);
            // Every generation gets proba 1, so with n generations each one takes 1/n of the calls
            // that have no dispatch.
            entries.append(i > 0 ? "," : "").append("{'generation': 'v").append(i + 1).append("', 'proba': 1}");
        }
        // The deploymentId becomes "dep-" followed by the service id.
        write("services/" + id + "/state.json", "{'mainEndpointId': 'main', 'mapping': {'entries': [" + entries
                + "], 'auditMetadata': {'apiDeployerDeployment': {'deploymentId': 'dep-" + id + "'}}}}");
    }

    protected static void startNode(String serverJson) throws Exception {
        write("config/server.json", serverJson);
        // Port 0 asks for any free port; call reads the chosen port from node.getPort().
        node = LambdaServer.start(dataDir, 0);
    }

    @AfterAll
    static void stopNode() {
        if (node != null) node.stop();
        // Cleared so that the next test class creates its own DATADIR on its first write.
        node = null;
        dataDir = null;
    }

    protected static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A GET when body is null, else a POST; key, when given, as the HTTP Basic user. */
    protected static Reply call(String path, String body, String key) throws Exception {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.getPort() + path));
        if (body != null) rb.POST(HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
        // The key is sent as the user with an empty password, encoded as the Base64 of key + ":".
        if (key != null) rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)));
        // A new client is made for each call, and the response body is read whole as a string.
        HttpResponse<String> resp = HttpClient.newHttpClient().send(rb.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(resp.statusCode(), resp.body());
    }

    /** A keyless call under /public/api/v1/ that must answer 200: its JSON. */
    protected static JsonObject ok(String path, String body) throws Exception {
        Reply r = call("/public/api/v1/" + path, body, null);
        assertEquals(200, r.status, r.body);
        return r.json();
    }

    protected static String auditLog() throws IOException {
        return Files.readString(new File(dataDir, "run/audit.log").toPath());
    }
}
