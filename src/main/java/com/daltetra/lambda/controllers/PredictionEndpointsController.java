/*
 * Serves the public prediction HTTP routes of a service endpoint: single and multiple prediction,
 * forecast, the predict-effect variants, and a GET form that builds its query from the request
 * itself. Each route pushes "svc:" and "ep:" error-context entries for the whole request, turns
 * the request into a query object, and hands it to replySimple, replyMultiple or an inline
 * forecast flow. All three flows keep one order: take the start time, check the required field,
 * look up the service manager, check auth, get the internal API key, acquire the endpoint, run the
 * handler, write JSON, and release the endpoint in a finally block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServiceManager.RefcountedEndpoint;
import com.daltetra.lambda.services.ServicesService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PredictionEndpointsController extends LambdaAPIControllerBase {

    /**
     * Read only for the isRequestMetadataEnabled flag, which decides whether the real request path
     * and headers reach the handler.
     */
    @Autowired private LambdaContext lambdaContext;
    /**
     * Resolves a service id to its ServiceManager, which hands out and takes back the refcounted
     * endpoints used below.
     */
    @Autowired private ServicesService serviceService;
    @Autowired private AuthVerificationService authService;

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execPrediction(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        // Resources close in reverse order, so the endpoint entry is popped before the service
        // entry, even when parsing or prediction throws.
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            // The body is parsed before replySimple takes its start time, so parse time is not
            // part of the duration passed to the handler.
            SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-multi", method = RequestMethod.POST)
    public void execPredictionMulti(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
            replyMultiple(req, resp, serviceId, endpointId, mpq);
        }
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/forecast", method = RequestMethod.POST)
    public void execForecast(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            ForecastQuery forecastQuery = getRequestBodyAs(req, ForecastQuery.class);
            // Checked before the service lookup and auth, so a body without 'items' is rejected
            // without touching the service.
            require(forecastQuery.items != null, "'items' is required");

            // Taken after parsing and the 'items' check, so the duration the handler sees starts
            // here.
            long startTimeN = System.nanoTime();
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);
            // checkAuth only decides whether the request may go on; the key obtained here is what
            // gets passed to the handler with the query.
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
            // Acquired after auth and outside the try: a rejected caller never holds an endpoint,
            // and if acquiring throws there is nothing for the finally block to release. The
            // query's dispatch value is passed along.
            RefcountedEndpoint re = manager.acquireEndpoint(endpointId, forecastQuery.dispatch);
            try {
                // Unchecked cast: a handler that is not a PredictionEndpointHandlerBase fails here
                // with ClassCastException, still inside the try, so the endpoint is released.
                PredictionEndpointHandlerBase<?,?> peh = (PredictionEndpointHandlerBase<?,?>)re.getHandler();
                PredictionResponse presp = peh.forecast(startTimeN, re, forecastQuery, apiKey);
                writeJSON(resp, presp);
            } finally {
                // Every successful acquire must be paired with this release to keep the reference
                // count balanced, also when the forecast or the JSON write throws.
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Same body type and flow as /predict; any difference in results comes from the endpoint's
     * handler, not from this route.
     */
    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-effect", method = RequestMethod.POST)
    public void execCausalPrediction(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    /**
     * Same body type and flow as /predict-multi.
     */
    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-effect-multi", method = RequestMethod.POST)
    public void execCausalPredictionMulti(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
            replyMultiple(req, resp, serviceId, endpointId, mpq);
        }
    }

    /**
     * GET form of /predict: the query comes from the request rather than a JSON body, then is
     * handled exactly like a POST single prediction.
     */
    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/predict-simple", method = RequestMethod.GET)
    public void execPredictionSimple(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String serviceId,
            @PathVariable String endpointId) throws Exception {
        try (
            ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:"+serviceId);
            ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:"+endpointId)
        ){
            SinglePredictionQuery spq = LambdaControllerUtils.httpGETReqToPredictionQuery(req);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    private void replySimple(
            HttpServletRequest req,
            HttpServletResponse resp,
            String serviceId,
            String endpointId,
            SinglePredictionQuery spq) throws Exception {
        long startTimeN = System.nanoTime();
        require(spq.features != null, "'features' is required");
        // Puts both ids into the log4j mapped diagnostic context of the current thread so later
        // log lines can carry them; only the single-prediction path does this.
        MDC.put("serviceId", serviceId);
        MDC.put("endpointId", endpointId);
        // Guarded so the query is serialized to JSON only when trace logging is on.
        if (logger.isTraceEnabled()) logger.trace("Got predict request: " + JSON.json(spq));
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
        authService.checkAuth(serviceId, manager.getConfig(), req);
        // Unlike the other two flows, this passes the manager's service id rather than the path
        // variable.
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
        RefcountedEndpoint re = manager.acquireEndpoint(endpointId, spq.dispatch);
        try {
            PredictionEndpointHandlerBase<?,?> peh = (PredictionEndpointHandlerBase<?,?>)re.getHandler();
            // When the flag is off, extractFrom gives the handler a placeholder instead of the
            // real path and headers.
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            // The handler's result is wrapped in SinglePredictionResponse before writing, while
            // replyMultiple writes the handler's PredictionResponse as it is.
            writeJSON(resp, new SinglePredictionResponse(peh.predict(startTimeN, re, spq, apiKey, RequestMetadata.extractFrom(req, isRequestMetadataEnabled))));
        } finally {
            manager.releaseEndpoint(re);
        }
    }

    private void replyMultiple(
            HttpServletRequest req,
            HttpServletResponse resp,
            String serviceId,
            String endpointId,
            MultiplePredictionQuery mpq) throws Exception {
        long startTimeN = System.nanoTime();
        // Only a null 'items' is rejected; an empty list passes this check and goes on to the
        // handler.
        require(mpq.items != null, "'items' is required");
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
        authService.checkAuth(serviceId, manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
        RefcountedEndpoint re = manager.acquireEndpoint(endpointId, mpq.dispatch);
        try {
            PredictionEndpointHandlerBase<?,?> peh = (PredictionEndpointHandlerBase<?,?>)re.getHandler();
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey, RequestMetadata.extractFrom(req, isRequestMetadataEnabled));
            writeJSON(resp, presp);
        } finally {
            manager.releaseEndpoint(re);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.controller");
}
