/*
 * Wraps a subclass-supplied function call with audit logging. runAndLog creates a fresh API
 * context, calls the abstract run, and attaches that context to the response. Its finally block
 * then emits one audit event from whatever exists: the response, the error, or both. The original
 * exception is always rethrown unchanged. Any failure inside audit is caught and logged as a
 * warning, so auditing never replaces the call's own result or exception.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

public abstract class FunctionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipeline> extends LambdaEndpointHandler<C> implements PoolCallbacks<P>{

	public FunctionEndpointHandlerBase(C config) {
		super(config);
	}
	
	/**
	 * The response is null if run throws, so only the error and the context reach the audit event.
	 * The exception is rethrown after auditing, so callers still see it.
	 */
	public FunctionResponse runAndLog(JsonObject input, ServiceManager.RefcountedEndpoint re, QueryAPIKey apiKey, @Nonnull RequestMetadata requestMetadata) throws Exception {
		FunctionResponse resp = null;
		ResponseElements.Context apiContext = newContext();
		Exception error = null;
		try {
			resp = run(input, apiKey, requestMetadata);
			resp.apiContext = apiContext;
		} catch (Exception exc) {
			error = exc;
			throw exc;
		} finally {
			// Running audit in finally means exactly one audit attempt happens per call, whether
			// run succeeded or threw.
			audit(re, input, resp, apiContext, error);
		}
		return resp;
	}
	
	public abstract FunctionResponse run(JsonObject input, QueryAPIKey queryAPIKey, @Nonnull RequestMetadata requestMetadata) throws Exception;

	@Override
	protected String getMessageType() {
		return "function-query";
	}
	
	@Override
	protected String getQueryType() {
		return "function";
	}

	/**
	 * Timing and output stay null when there is no response, so a failed call still produces an
	 * event carrying just the input, error and context.
	 */
	private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, FunctionResponse resp, ResponseElements.Context apiContext, Exception error) {
		try {
			String timing = resp != null ? JSON.json(resp.timing) : null;
			AuditResult output = resp != null ? createResult(JSON.json(resp.response)) : null;
			createEvent(re, logger, input, output, error, timing, JSON.json(apiContext)).ifPresent(AuditTrailService.EmittableAuditObj::emit);
		} catch (Exception e) {
			logger.warn("failed to log queries", e);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.pred");
}
