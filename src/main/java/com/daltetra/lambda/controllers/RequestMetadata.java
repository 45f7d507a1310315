/*
 * Snapshots an HTTP request's path and every header with all its values for a prediction handler,
 * or gives a placeholder when the server config turns this off.
 */
package com.daltetra.lambda.controllers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class RequestMetadata {
    private final String path;
    private final Map<String, List<String>> headers;

    private RequestMetadata(HttpServletRequest request) {
        // Each header name maps to the list of values sent under it, and the resulting map cannot
        // be modified.
        this(
                request.getPathInfo(),
                Collections.list(request.getHeaderNames())
                        .stream()
                        .collect(Collectors.toUnmodifiableMap(
                                Function.identity(),
                                n -> Collections.list(request.getHeaders(n))
                        ))
        );
    }

    private RequestMetadata(String path, Map<String, List<String>> headers) {
        this.path = path;
        this.headers = headers;
    }

    public static RequestMetadata extractFrom(HttpServletRequest request, boolean isEnabled) {
        if (isEnabled) return new RequestMetadata(request);
        // Disabled: the path is the literal BLOCKED_BY_CONFIG and the header map is empty.
        return new RequestMetadata("BLOCKED_BY_CONFIG", new HashMap<>());
    }
}
