/*
 * Base class for API-node controllers that writes JSON replies carrying version headers and turns
 * any exception thrown by a handler into an HTTP status and body. Handlers call writeJSON or
 * writeSimpleOK on success and require to reject bad input. A failed require throws
 * MalformedRequestException, which resolveException catches through the Throwable handler, logs
 * and passes to sendError to map to a status such as 400. sendError calls
 * resetResponseButKeepHeaders before writing, so partial output from the failed handler does not
 * come before the error body.
 */
package com.daltetra.lambda.server;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public class LambdaAPIControllerBase extends DKUControllerBase {
    /**
     * Writes the body {"ok": true} through writeJSON, so the version headers are set as well.
     */
    protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("ok", true);
        writeJSON(resp, obj);
    }

    /**
     * Read once when the class loads, from the product version reported by
     * ApplicationConfigurator; setHeader sends it on every JSON reply.
     */
    static final String dssVersion = ApplicationConfigurator.getDSSVersion().product_version;

    private static final boolean PRETTY_RESULTS = false;

    /**
     * writeJSON calls this first, so both headers go on every JSON reply, with the API version
     * always fixed at 1.
     */
    public static void setHeader(HttpServletResponse resp) {
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-APINode-API-Version", "1");
    }

    /**
     * Headers are set before anything else in both branches. A null data value gives status 204
     * with no body, so writeJSON(resp, null) sets 204 and writes nothing. Any other value is
     * serialized by DIPInternalControllerBase.writeJSON.
     */
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        if (data == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }

    /**
     * Precondition helper: when test is false it throws MalformedRequestException carrying msg,
     * which sendError maps to status 400.
     */
    protected void require(boolean test, String msg) {
        if (!test) {
            throw new MalformedRequestException(msg);
        }
    }

    /* ************ Error handling **********************         */
    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {

        // Authorization failures and Python kernel errors are logged as a one-line message without
        // a stack trace; every other throwable is logged with its stack.
        if (e instanceof UnauthorizedException || e instanceof SocketBlockLinkKernelException) {
            logger.errorV("API call '" + req.getRequestURI() + "' failed: %s", e.getLocalizedMessage());
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        }

        // Failures while writing the error are caught and logged here, so the handler itself never
        // throws; it returns null with the response already written directly.
        try {
            sendError(e, resp);

        } catch (Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
        return null;
    }


    private void sendError(Throwable e, HttpServletResponse resp) throws IOException {

        // Once the response is committed, its status and body can no longer be replaced, so the
        // status mapping below is skipped and the error is only logged.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
        } else {
            // Reset any partially written response
            resetResponseButKeepHeaders(resp);
            // The first matching instanceof wins, so an exception that extends several listed
            // types gets the status of the earliest branch. Unauthenticated callers get 401 and
            // unauthorized ones get 403.
            if (e instanceof NotLoggedInException || e instanceof NotAuthenticatedException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);
            } else if (e instanceof SecurityException || e instanceof UnauthorizedException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
            } else if (e instanceof MalformedRequestException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
            } else if (e instanceof MissingServletRequestParameterException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
            } else if (e instanceof HttpRequestMethodNotSupportedException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_METHOD_NOT_ALLOWED, resp);
            } else if (e instanceof IllegalArgumentException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
            } else if (e instanceof NotFoundException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_NOT_FOUND, resp);
            } else if (e instanceof EndpointUnavailableException) {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp);
            } else if (e instanceof APIError.APIErrorException) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.setContentType("application/json");
                resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException) e).error));

            } else if (e instanceof ApplicativeException) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.setContentType("application/json");
                APIError ae = new APIError("ApplicativeException", e.getMessage());
                ae.title = ((ApplicativeException) e).getTitle();
                ae.code = ((ApplicativeException) e).code;
                ae.payload = ((ApplicativeException) e).payload;
                resp.getWriter().write(JSON.json(ae));
            } else if (e instanceof SocketBlockLinkKernelException) {
                SocketBlockLinkInteraction.SocketBlockLinkKernelError error = ((SocketBlockLinkKernelException) e).error;
                // A Python-side DkuCustomApiException that set its own status code is passed
                // through with that status and the kernel error as the JSON body, so a custom code
                // of 404 reaches the client as 404. With no code, or for any other Python
                // exception, the reply is 500. Putting the constant first in equals avoids a
                // NullPointerException when the class name is null.
                if ("DkuCustomApiException".equals(error.getPythonExceptionClassName()) && error.customHttpStatusCode != null) {
                    resp.setStatus(error.customHttpStatusCode.intValue());
                    resp.setContentType("application/json");
                    resp.getWriter().write(JSON.json(error));
                } else {
                    sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                }
            } else {
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            }
        }
    }

    /* ************ END Error handling **********************         */


    static DKULogger logger = DKULogger.getLogger("dku.lambda.api");
}
