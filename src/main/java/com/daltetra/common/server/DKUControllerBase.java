package com.daltetra.common.server;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


/** Request body parsing and error and file answers for the controllers. */
public class DKUControllerBase {
    /** The body as the class: a missing or bad body is an IllegalArgumentException. */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = getRequestBodyAsOrNull(req, clazz);
        if (t == null) throw new IllegalArgumentException("A JSON body is required");
        return t;
    }

    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        String body = req.getReader().lines().collect(Collectors.joining("\n"));
        if (body.isBlank()) return null;
        try {
            return JSON.parse(body, clazz);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("Malformed JSON body: " + e.getMessage(), e);
        }
    }

    protected void send404(String message, HttpServletResponse resp) throws IOException {
        writeError(resp, HttpServletResponse.SC_NOT_FOUND, new APIError("NotFoundException", message));
    }

    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String fileName) throws IOException {
        try (InputStream in = is; OutputStream out = resp.getOutputStream()) {
            resp.setContentType(mimeType);
            resp.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
            in.transferTo(out);
        }
    }

    protected void resetResponseButKeepHeaders(HttpServletResponse resp) {
        Map<String, String> headers = new HashMap<>();
        for (String name : resp.getHeaderNames()) headers.put(name, resp.getHeader(name));
        resp.reset();
        headers.forEach(resp::setHeader);
    }

    protected void sendErrorFromThrowableNoStack(Throwable e, int status, HttpServletResponse resp) throws IOException {
        writeError(resp, status, new APIError(e.getClass().getName(), e.getMessage()));
    }

    private void writeError(HttpServletResponse resp, int status, APIError error) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(JSON.json(error));
    }
}
