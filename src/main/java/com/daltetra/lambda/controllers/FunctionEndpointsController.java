/*
 * Runs a function endpoint named in the path, taking its input object from a POST JSON body or
 * from GET query parameters. The input is built first; then the service manager is resolved, auth
 * is checked, the internal API key and optional request metadata are derived, and the endpoint is
 * acquired, run through runAndLog and released. The service and endpoint ids are pushed to the
 * diagnostic context and to the log4j MDC for the request's duration.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServiceManager.RefcountedEndpoint;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FunctionEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/run", method ={RequestMethod.POST, RequestMethod.GET})
    public void run(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId,
                             @PathVariable String endpointId) throws Exception {
        try (ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:" + serviceId); ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            // The MDC is thread-local, so these entries are removed in the outer finally. That
            // finally also runs when the NDC push or any later step throws, so the ids are not
            // left on the thread for the next request it serves.
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);
            JsonObject obj = new JsonObject();
            // A POST with no body becomes an empty JSON object rather than an error. GET, the only
            // other mapped method, takes the parameter branch.
            if ("POST".equals(req.getMethod())) {
                JsonObject requestBody = getRequestBodyAsOrNull(req, JsonObject.class);
                if (null != requestBody) {
                    obj = requestBody;
                } else {
                    logger.debug("Empty body received, treating it as an empty json object");
                }
            } else {
                // Query parameters become the input object, so GET .../run?x=1 gives the function
                // an object built from the x parameter.
                obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
            }
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);
            // No dispatch is given on this route.
            RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast assumes a function endpoint, so any other handler type fails here with
                // a ClassCastException, and the finally still releases the endpoint.
                @SuppressWarnings("unchecked")
                FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                writeJSON(resp, reh.runAndLog(obj, re, apiKey, requestMetadata));
            } finally {
                manager.releaseEndpoint(re);
            }
        } finally {
            MDC.remove("serviceId");
            MDC.remove("endpointId");
        }
    }
    /**
     * Static, so it is initialized with the class even though it is declared after the method.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.function.controller");

}
