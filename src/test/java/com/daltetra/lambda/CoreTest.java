/*
 * Starts a node with an open service, which has an openapi.json, and a closed service with two
 * generations and two API keys. One key is stored plain and the other is encrypted with a random
 * AES key written to config/secret-key. The tests cover the swagger route, key checks on a
 * non-public service, generation dispatch, and the 400 answer to a bad body. The closed service's
 * function returns the name of its generation, which lets a test tell which generation answered.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreTest extends NodeTestBase {
    /**
     * Each generation's config gets two keys, 'plain' and a second one filled in by format; the
     * open service's second key is 'x'.
     */
    private static final String GEN = "{'publicAccess': %s, 'apiKeys': [{'key': 'plain'}, {'key': '%s'}],"
            + " 'endpoints': [{'id': 'gen', 'type': 'PY_FUNCTION', 'codeFile': 'f.py', 'functionName': 'gen'}]}";

    @BeforeAll
    static void start() throws Exception {
        byte[] key = new byte[32], iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        StringBuilder hex = new StringBuilder();
        // The key is stored as lowercase hex, two digits per byte, followed by a newline.
        for (byte b : key) hex.append(String.format("%02x", b));
        write("config/secret-key", hex + "\n");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal("hidden".getBytes(StandardCharsets.UTF_8));
        // The stored form is "e:" followed by the Base64 of the 16-byte IV and then the CBC
        // ciphertext.
        byte[] all = new byte[16 + ct.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(ct, 0, all, 16, ct.length);
        String encrypted = "e:" + Base64.getEncoder().encodeToString(all);

        service("open", String.format(GEN, true, "x"));
        write("services/open/gen/v1/openapi.json", "{'info': {'title': 'open v1'}}");
        service("closed", String.format(GEN, false, encrypted), String.format(GEN, false, encrypted));
        for (String g : new String[]{"v1", "v2"}) {
            write("services/closed/gen/" + g + "/f.py", "def gen():\n    return '" + g + "'\n");
        }
        startNode("{'serverEndpointConfig': {'pool': {'minPipelines': 1, 'maxPipelines': 1, 'acquireTimeoutMs': 20000}}}");
    }

    @Test
    void swaggerServesTheCurrentGenerationsDocument() throws Exception {
        Reply r = call("/public/api/v1/open/swagger", null, null);
        assertEquals(200, r.status);
        assertEquals("open v1", r.json().getAsJsonObject("info").get("title").getAsString());
        assertEquals(404, call("/public/api/v1/nope/swagger", null, null).status);
        // The key passes the check, so this 404 comes from the missing openapi.json and not from
        // access.
        assertEquals(404, call("/public/api/v1/closed/swagger", null, "plain").status, "closed has no openapi.json");
    }

    @Test
    void nonPublicServiceWantsOneOfItsKeys() throws Exception {
        // No key gives 401 and an unknown key gives 403; both configured keys get past the check
        // and reach the 404 for the missing document.
        assertEquals(401, call("/public/api/v1/closed/swagger", null, null).status);
        assertEquals(403, call("/public/api/v1/closed/swagger", null, "wrong").status);
        assertEquals(404, call("/public/api/v1/closed/swagger", null, "plain").status);
        assertEquals(404, call("/public/api/v1/closed/swagger", null, "hidden").status, "encrypted stored key");
        // 'x' is configured only for the open service, so the closed service refuses it.
        assertEquals(403, call("/public/api/v1/closed/swagger", null, "x").status);
    }

    private static String generationFor(String dispatch) throws Exception {
        // The dispatch object goes in the parameters of a Vertex AI style request; the single
        // prediction's response is the generation name returned by gen().
        Reply r = call("/public/api/v1/vertex-ai/closed/gen/predict", "{'instances': [{}], 'parameters': {'dispatch': " + dispatch + "}}", "plain");
        assertEquals(200, r.status, r.body);
        return r.json().getAsJsonArray("predictions").get(0).getAsJsonObject().get("response").getAsString();
    }

    @Test
    void dispatchPicksTheForcedGenerationAndKeepsOneKeyOnOneGeneration() throws Exception {
        assertEquals("v2", generationFor("{'forcedGeneration': 'v2'}"));
        assertEquals("v1", generationFor("{'forcedGeneration': 'v1'}"));
        // v9 is not in the mapping, so chooseGeneration throws NotFoundException and the call
        // answers 404.
        assertEquals(404, call("/public/api/v1/vertex-ai/closed/gen/predict", "{'instances': [{}], 'parameters': {'dispatch': {'forcedGeneration': 'v9'}}}", "plain").status);
        for (String key : new String[]{"alice", "bob", "carol"}) {
            String first = generationFor("{'dispatchKey': '" + key + "'}");
            // A dispatch key hashes to a fixed draw, so the four repeats land on the same
            // generation as the first call.
            for (int i = 0; i < 4; i++) assertEquals(first, generationFor("{'dispatchKey': '" + key + "'}"));
        }
    }

    @Test
    void badBodyIs400() throws Exception {
        assertEquals(400, call("/public/api/v1/vertex-ai/closed/gen/predict", "{not json", "plain").status);
        // Both unparsable JSON and a body without instances answer 400.
        assertEquals(400, call("/public/api/v1/vertex-ai/closed/gen/predict", "{}", "plain").status);
    }
}
