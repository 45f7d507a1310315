/*
 * Checks an endpoint's health by running one real prediction with a query fixed at construction.
 * check looks up the service manager, acquires the endpoint using the query's dispatch value,
 * calls predict on its handler and reports healthy with the response JSON, which is also printed
 * to standard error.
 */
package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

public class PredictionEndpointHealthCheck extends HealthCheck {
    private String serviceId;
    private String endpointId;
    private SinglePredictionQuery query;

    public PredictionEndpointHealthCheck(String serviceId, String endpointId, SinglePredictionQuery query) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.query = query;
    }

    @Override
    protected Result check() throws Exception {
        ServicesService serviceService = SpringUtils.getBean(ServicesService.class);
        ServiceManager manager =   serviceService.getServiceManagerCheck(serviceId);
        // The endpoint is released in finally, so the reference is returned even when predict
        // throws. The exception then leaves check, and the metrics HealthCheck framework reports
        // that as unhealthy.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, query.dispatch);
        try {
            // The endpoint's handler must be a prediction handler; any other handler type fails
            // this cast with a ClassCastException.
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            PredictionResponse resp = peh.predict(System.nanoTime(), re, query, null, null);
            System.err.println("*********************");
            System.err.println(JSON.json(resp));
            System.err.println("*********************");

            return HealthCheck.Result.healthy(JSON.json(resp));
        } finally {
            manager.releaseEndpoint(re);
        }
    }
}
