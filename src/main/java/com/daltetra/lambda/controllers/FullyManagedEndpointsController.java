/*
 * Serves prediction and function endpoints through three cloud-platform request formats. The
 * SageMaker-style route targets the service's main endpoint, while the Vertex AI and Snowpark
 * routes take the service and endpoint from the path. Each handler resolves the service manager,
 * checks authentication, derives the internal API key and optional request metadata, parses the
 * body and acquires a refcounted endpoint. The endpoint handler's runtime type picks the path:
 * prediction handlers get queries through predict, function handlers get JSON objects through
 * runAndLog, and any other type is rejected. Each acquired endpoint is released in a finally
 * block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.api.SnowparkQuery;
import com.daltetra.lambda.model.api.SnowparkResponse;
import com.daltetra.lambda.model.api.VertexAIQuery;
import com.daltetra.lambda.model.api.VertexAIResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServiceManager.RefcountedEndpoint;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FullyManagedEndpointsController extends LambdaAPIControllerBase {

    /**
     * Read only for the mandatory config's isRequestMetadataEnabled flag, which decides whether
     * request metadata is extracted from each request.
     */
    @Autowired
    private LambdaContext lambdaContext;

    /**
     * Resolves service managers and reads the stored service state that holds the main endpoint
     * id.
     */
    @Autowired
    private ServicesService serviceService;

    /**
     * Each handler calls checkAuth and then getApiKeyForInternalCalls with the same service id,
     * config and request, and passes the resulting key to the endpoint handler.
     */
    @Autowired
    private AuthVerificationService authService;

    /**
     * There is no service or endpoint in this URL, so the target is the unique service's main
     * endpoint. The body's 'dispatch' member is parsed as a PredictionQueryDispatch and handed to
     * acquireEndpoint.
     */
    @RequestMapping(value = "/public/api/v1/sagemaker/invocations", method = RequestMethod.POST)
    public void execInvocations(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ServiceManager manager = serviceService.getUniqueServiceManagerCheckExistence();
        authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
        boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
        RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);
        // The body is read once as a generic JsonElement because it is used three ways: for
        // 'dispatch', as a MultiplePredictionQuery, or as the raw object for a function.
        JsonElement jsonReq = getRequestBodyAs(req, JsonElement.class);
        PredictionQueryDispatch dispatch = JSON.parse(jsonReq.getAsJsonObject().get("dispatch"), PredictionQueryDispatch.class);
        // The endpoint id comes from the service's stored state, not from the request. A null or
        // empty id raises an internal error before any endpoint is acquired, so nothing needs
        // releasing.
        String endpointId = serviceService.readState(manager.getServiceId()).mainEndpointId;
        if (StringUtils.isEmpty(endpointId))
            throw ErrorContext.ice("Main endpoint id has not been defined in the service " + manager.getServiceId());
        // From here on, the acquired endpoint must be handed back through releaseEndpoint.
        RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
        LambdaEndpointHandler<?>  handler = re.getHandler();
        // This route gets the service and endpoint ids for the diagnostic context from the
        // handler's context. The path-based routes push them from the URL before anything else.
        ResponseElements.Context context = handler.newContext();
        try (ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:" + context.serviceId); ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:" + context.endpointId)) {
            try {
                // A prediction handler receives the whole body as one batch of items.
                if (handler instanceof PredictionEndpointHandlerBase) {
                    // startTimeN is taken before the body is parsed into items, so any duration
                    // derived from it also covers that parsing.
                    long startTimeN = System.nanoTime();
                    MultiplePredictionQuery mpq = JSON.parse(jsonReq, MultiplePredictionQuery.class);
                    require(mpq.items != null, "'items' is required");
                    @SuppressWarnings("unchecked")
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    writeJSON(resp, peh.predict(startTimeN, re, mpq, apiKey, requestMetadata));
                } else if (handler instanceof FunctionEndpointHandlerBase){
                    @SuppressWarnings("unchecked")
                    FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Function handlers receive the full body object, including the 'dispatch'
                    // member when present.
                    writeJSON(resp, reh.runAndLog(jsonReq.getAsJsonObject(), re, apiKey, requestMetadata));
                } else {
                    // This is still inside the inner try, so the endpoint is released even when
                    // its type is unsupported.
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                // Runs on success and on any exception thrown inside the inner try, pairing the
                // acquire with one release.
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Vertex AI route: the body carries 'instances' and optional 'parameters'. 'dispatch' is read
     * from parameters only when they are present; otherwise null is passed to acquireEndpoint.
     */
    @RequestMapping(value = "/public/api/v1/vertex-ai/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execVertexAI(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId,
                         @PathVariable String endpointId) throws Exception {
        // The ids are pushed before any lookup, so failures in service resolution, authentication
        // or parsing are reported under this service and endpoint.
        try (ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:" + serviceId); ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);
            VertexAIQuery vq = getRequestBodyAs(req, VertexAIQuery.class);
            // Checked before acquiring, so a missing 'instances' leaves no endpoint to release.
            require(vq.instances != null, "'instances' is required");
            PredictionQueryDispatch dispatch = null;
            if (Objects.nonNull(vq.parameters))
                dispatch = JSON.parse(vq.parameters.get("dispatch"), PredictionQueryDispatch.class);
            RefcountedEndpoint re =  manager.acquireEndpoint(endpointId, dispatch);
            LambdaEndpointHandler<?> handler = re.getHandler();
            try{
                if (handler instanceof PredictionEndpointHandlerBase){
                    long startTimeN = System.nanoTime();
                    // For predictions, the whole instance list becomes one batch and one predict
                    // call, and VertexAIResponse wraps its response.
                    MultiplePredictionQuery mpq = vq.toMultiplePredictionQuery();
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey, requestMetadata);
                    writeJSON(resp, new VertexAIResponse(presp));

                } else if(handler instanceof FunctionEndpointHandlerBase) {
                    // Functions take one object at a time, so each instance gets its own runAndLog
                    // call and results keep input order: three instances give three
                    // FunctionResponses in the same order. An exception from any instance ends the
                    // request, and earlier results are dropped.
                    List<FunctionResponse> functionResponse = new ArrayList<>();
                    // All instances are of type JsonObject
                    for (JsonObject instance : vq.instances) {
                        @SuppressWarnings("unchecked") FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        functionResponse.add(reh.runAndLog(instance, re, apiKey, requestMetadata));
                    }
                    writeJSON(resp, new VertexAIResponse(functionResponse));

                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Snowpark route: no dispatch is read, so acquireEndpoint always receives null here, and
     * 'data' must be present before acquiring.
     */
    @RequestMapping(value = "/public/api/v1/snowpark/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execSnowpark(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId,
                             @PathVariable String endpointId) throws Exception {
        try (ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:" + serviceId); ACNDC endpointCtx = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);
            SnowparkQuery sq = getRequestBodyAs(req, SnowparkQuery.class);
            require(sq.data != null, "'data' is required");
            RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            LambdaEndpointHandler<?>  handler = re.getHandler();
            try{
                if (handler instanceof PredictionEndpointHandlerBase) {
                    @SuppressWarnings("unchecked")
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();

                    // Each row becomes a pair of its index and a single query, and predictions run
                    // one row at a time. The index is carried next to each response into
                    // fromResponses.
                    List<Pair<Integer, SinglePredictionQuery>> queries = sq.toSinglePredictionQueries();
                    List<Pair<Integer, SinglePredictionResponse>> predictionResponses = new ArrayList<>();
                    for (Pair<Integer, SinglePredictionQuery> query : queries) {
                        // The clock restarts for each row, so each predict call gets its own row's
                        // start time.
                        long startTimeN = System.nanoTime();
                        PredictionResponse pred = peh.predict(startTimeN, re, query.second, apiKey, requestMetadata);
                        predictionResponses.add(new Pair<>(query.first, new SinglePredictionResponse(pred)));
                    }
                    SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(predictionResponses);
                    writeJSON(resp, snowparkResponse);
                } else if (handler instanceof FunctionEndpointHandlerBase) {
                        @SuppressWarnings("unchecked")
                        FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        // Function rows follow the same pattern: toItems yields index and object
                        // pairs, each is run separately, and the index stays beside its
                        // FunctionResponse.
                        List<Pair<Integer, JsonObject>> queries = sq.toItems();
                        List<Pair<Integer, FunctionResponse>> functionResponses = new ArrayList<>();
                        for (Pair<Integer, JsonObject> query : queries) {
                            FunctionResponse fresp = reh.runAndLog(query.second, re, apiKey, requestMetadata);
                            functionResponses.add(new Pair<>(query.first, fresp));
                        }
                        SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(functionResponses);
                        writeJSON(resp, snowparkResponse);
                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                // Released whether all rows succeed or one throws. An exception in any row
                // discards the rows already computed.
                manager.releaseEndpoint(re);
            }
        }
    }
}
