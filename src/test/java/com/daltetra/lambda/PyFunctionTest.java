/*
 * Checks Python function endpoints of service fn through the node's public run route. Setup
 * registers six endpoints that share f.py, writes that file and a resource file, and only then
 * starts the one node that all tests share, kernels included. The tests cover body and query
 * parameters, empty results, resource files, raised statuses, kernel replacement, log-context
 * cleanup, a missing function and auditing.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.lambda.controllers.FunctionEndpointsController;
import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PyFunctionTest extends NodeTestBase {
    /**
     * Builds one endpoint entry in the single-quoted form the service config uses. The id and
     * function name are pasted in unescaped, so they must not contain quotes. For example,
     * endpoint("missing", "nope") calls a function that f.py never defines.
     */
    private static String endpoint(String id, String function) {
        return "{'id': '" + id + "', 'type': 'PY_FUNCTION', 'codeFile': 'f.py', 'functionName': '" + function + "', 'resourceFolders': ['res']}";
    }

    @BeforeAll
    static void start() throws Exception {
        service("fn", "{'publicAccess': true, 'endpoints': [" + endpoint("add", "add") + "," + endpoint("none", "none") + ","
                + endpoint("custom", "custom") + "," + endpoint("fail", "fail") + "," + endpoint("read", "read") + "," + endpoint("missing", "nope") + "]}");
        // This file goes under res, the folder every endpoint lists in resourceFolders. read()
        // reaches it through folders[0], which f.py never defines, so the test relies on the
        // runtime supplying it.
        write("services/fn/gen/v1/res/greeting.txt", "hello");
        write("services/fn/gen/v1/f.py", String.join("\n",
                "import os",
                "from daltetra.apinode.predict import DkuCustomApiException",
                "def add(a, b):\n    return {'sum': a + b}",
                "def none():\n    return None",
                "def custom():\n    raise DkuCustomApiException('nope', 418)",
                "def fail(n):\n    if n == 1:\n        raise ValueError('bad')\n    return os.getpid()",
                "def read():\n    return open(os.path.join(folders[0], 'greeting.txt')).read()", ""));
        startNode("{}");
    }

    @Test
    void runsTheFunctionWithBodyOrQueryParameters() throws Exception {
        Reply r = call("/public/api/v1/fn/add/run", "{'a': 1, 'b': 2}", null);
        assertEquals(200, r.status, r.body);
        assertEquals(3, r.json().getAsJsonObject("response").get("sum").getAsInt());
        assertEquals("add", r.json().getAsJsonObject("apiContext").get("endpointId").getAsString());
        assertTrue(r.json().getAsJsonObject("timing").has("execution"));
        // Query parameters arrive as strings, so a + b joins "1" and "2" into "12" instead of
        // adding them to 3.
        assertEquals("12", call("/public/api/v1/fn/add/run?a=1&b=2", null, null).json().getAsJsonObject("response").get("sum").getAsString());
        assertTrue(call("/public/api/v1/fn/none/run", "", null).json().get("responseIsEmpty").getAsBoolean());
        assertEquals("hello", call("/public/api/v1/fn/read/run", "{}", null).json().get("response").getAsString());
    }

    @Test
    void userErrorsGiveTheirStatusAndAFreshKernel() throws Exception {
        Reply custom = call("/public/api/v1/fn/custom/run", "{}", null);
        assertEquals(418, custom.status);
        assertTrue(custom.body.contains("nope"));
        // fail(0) returns its kernel's process id. After a ValueError gives 500, the next n=0 call
        // must still give 200, but from a process with another id.
        String pid = call("/public/api/v1/fn/fail/run", "{'n': 0}", null).json().get("response").getAsString();
        assertEquals(500, call("/public/api/v1/fn/fail/run", "{'n': 1}", null).status);
        Reply after = call("/public/api/v1/fn/fail/run", "{'n': 0}", null);
        assertEquals(200, after.status);
        assertTrue(!pid.equals(after.json().get("response").getAsString()), "the failed kernel was replaced");
    }

    @Test
    void aRunLeavesNoIdsInItsThreadsLogContext() {
        // A proxy request whose getParameterMap answers an empty map and whose other methods
        // answer null. This lets the controller be called directly, on this test's own thread.
        HttpServletRequest get = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameterMap") ? Map.of() : null);
        assertThrows(NotFoundException.class, () -> SpringUtils.getBean(FunctionEndpointsController.class).run(get, null, "fn", "nothere"));
        // Both ids must be gone from this thread's MDC even though the run ended with an
        // exception.
        assertNull(MDC.get("serviceId"));
        assertNull(MDC.get("endpointId"));
    }

    @Test
    void aWrongFunctionNameMakesTheEndpointUnavailable() throws Exception {
        Reply r = call("/public/api/v1/fn/missing/run", "{}", null);
        assertEquals(503, r.status);
        assertTrue(r.body.contains("No function named 'nope'"), r.body);
    }

    @Test
    void callsAndKernelsAreAudited() throws Exception {
        call("/public/api/v1/fn/add/run", "{'a': 5, 'b': 6}", null);
        // The shared node is stopped and the field cleared before the audit log is read, so this
        // test ends the node the other tests in the class use.
        node.stop();
        node = null;
        String audit = auditLog();
        // The call above must appear with its params and its output, 5 + 6 giving sum 11, in
        // exactly this JSON form.
        assertTrue(audit.contains("\"params\":{\"a\":5,\"b\":6},\"output\":{\"sum\":11}"), audit);
        for (String msg : new String[]{"compute-resource-usage-start", "compute-resource-usage-complete"}) {
            assertTrue(audit.lines().anyMatch(l -> l.contains(msg) && l.contains("PYTHON_FUNCTION")), msg);
        }
    }
}
