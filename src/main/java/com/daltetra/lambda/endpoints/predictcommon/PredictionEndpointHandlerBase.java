/*
 * Base for prediction endpoints that run queries through a pool of pipelines. init builds the pool
 * and per-endpoint metrics, lets subclasses set up in _init, and only then initializes the pool.
 * predict and forecast turn a query into a PipelineMessage with one null ignore reason per table
 * row. predictAndLog applies the demo-mode quota, calls the subclass's predict, and emits one
 * audit event per result item, or a single event on failure. predictWithPipeline is the reusable
 * core: acquire a pipeline, enrich, optionally capture post-enrich rows, run the step, and record
 * wait, enrich and execution times.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipelineWithEnrich> 
	extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {
	/**
	 * Appended to log lines as " (serviceId/endpointId)". It is set in init.
	 */
	protected String loggerSuffix;
	
	protected PipelinePool<P> pool;
	
	/**
	 * The meters and timers are registered in init under this service and endpoint id. Requests
	 * minus successful requests gives the number of failed predictions.
	 */
	protected Meter requestsMeter;
	protected Meter successRequestMeter;
	protected Timer enrichTimer;
	protected Timer predictTimer;
	protected Timer totalTimer;
	protected boolean demoMode;
	protected boolean destroying = false;

	public PredictionEndpointHandlerBase(C config) {
		super(config);
	}
	
	@Override
	public final void init(ServiceGenContext context) throws Exception {
		super.init(context);
		// Relies on super.init having set lmContext. The check runs only when assertions are
		// enabled.
		assert lmContext != null;
		pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		demoMode = lmContext.isDemoMode();
		loggerSuffix = " (" + context.getServiceId() + "/" + config.id + ")";
		requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
		successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
		enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
		predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
		totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");
		
		_init(context);
		
		pool.init();
	}

	protected void _init(ServiceGenContext context) throws Exception {
	}

	@Override
	synchronized public void destroy() {
		logger.info("Destroy endpoint" + loggerSuffix);
		pool.destroy();
		
	}

	@Override
	abstract public P instantiatePipeline() throws Exception;
	
	
	
	protected abstract EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception;
	
	/** The shared predict flow: a pipeline of the pool runs its step, then goes back, or is destroyed if it failed. */
	protected EnrichedPredictionResponse predictWithPipeline(long startTimeN, PipelineMessage pm) throws Exception {
		// Marked before acquiring a pipeline, while the success meter is marked only after the
		// whole flow completes.
		requestsMeter.mark();
		P pipeline = pool.acquire();
		long afterAcquireN = System.nanoTime();
		try {
			// Assumes the endpoint config is a PredictionEndpointConfigBase. If it is not, the
			// cast throws inside the try and the pipeline is destroyed.
			PredictionEndpointConfigBase pc = (PredictionEndpointConfigBase) config;
			List<JsonObject> postEnrich;
			try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(enrichTimer)) {
				pipeline.enrich(pm, pc.enrichMapping);
				// Collected after enrich, so the captured rows hold the enriched values that the
				// step will see.
				postEnrich = collectPostEnrichDataIfNeeded(pm, pc.auditPostEnrichData, pc.returnPostEnrichData);
			}
			long afterEnrichN = System.nanoTime();
			EnrichedPredictionResponse eresp = new EnrichedPredictionResponse();
			try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(predictTimer)) {
				eresp.response = pipeline.step.predict(pm);
			}
			enrichPredictionResponseWithPostEnrichData(eresp.response, postEnrich, pc.auditPostEnrichData, pc.returnPostEnrichData);
			// nanoTime differences are divided by 1000 to give microseconds. An acquire that took
			// 2,500,000 ns is reported as wait = 2500.
			eresp.response.timing.wait = (afterAcquireN - startTimeN) / 1000L;
			eresp.response.timing.enrich = (afterEnrichN - afterAcquireN) / 1000L;
			eresp.response.timing.execution = (System.nanoTime() - afterEnrichN) / 1000L;
			successRequestMeter.mark();
			// The pipeline goes back to the pool only on this success path. Every thrown Throwable
			// leads to destroyOnError instead.
			pool.release(pipeline);
			return eresp;
		} catch (SocketBlockLinkKernelException e) {
			// Attaches the kernel's log tail to the exception before the pipeline is destroyed, so
			// the rethrown error carries that output.
			e.withLogTail(pipeline.kernel);
			pool.destroyOnError(pipeline);
			throw e;
		} catch (Throwable t) {
			pool.destroyOnError(pipeline);
			throw t;
		}
	}
	
	/**
	 * Counts every call since this handler was created, whether or not it succeeded.
	 */
	private AtomicInteger totalNbQueries = new AtomicInteger();
	
	
	/**
	 * globalAdditionalAuditElements is added to every per-item audit event of the call, while
	 * per-item elements come from each result.
	 */
	public static class EnrichedPredictionResponse {
		public PredictionResponse response;
		public JsonObject globalAdditionalAuditElements = new JsonObject();
	}
	
	
	
	private PredictionResponse predictAndLog(long startTimeN, ServiceManager.RefcountedEndpoint re, PipelineMessage message, boolean isForecast) throws Exception {
		// The counter is incremented even when demo mode is off. In demo mode the first 20 calls
		// pass and every call after that throws.
		if (totalNbQueries.incrementAndGet() > 20 && demoMode) {
			throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
		}
		
		EnrichedPredictionResponse eresp = null;
		ResponseElements.Context apiContext = newContext();
		try {
			try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)){
				eresp = predict(startTimeN, message);
				
				PredictionResponse resp = eresp.response;
				resp.apiContext = apiContext;
				// Result i is paired with itemsToPredict[i] for its input and user context.
				// Forecasts have no such items, so their events carry no input.
				for (int i = 0; i < resp.results.size(); i++) {
					PredictionResponse.PredictionResponseItem result = resp.results.get(i);
					JsonObject input = null;
					MultiplePredictionQuery.Item item = null;
					if (!isForecast) {
						item = message.itemsToPredict.get(i);
						input = item.features;
					}
					audit(re, eresp, input, result, i, item, apiContext, null);
				}
				return resp;
			}
		} catch (Exception exc) {
			// A failure emits a single event with no response, so the batchSize and batchIdx
			// fields are left out.
			audit(re, null, null, null, 0, null, apiContext, exc);
			throw exc;
		}
	}
	
	
	/**
	 * The item response is round-tripped through JSON into a JsonObject to form the audited
	 * output. Optional fields are added only when their source is non-null. Any failure is logged
	 * and swallowed so auditing cannot break the request.
	 */
	private void audit(ServiceManager.RefcountedEndpoint re, EnrichedPredictionResponse resp, JsonObject input, PredictionResponse.PredictionResponseItem itemResp, int idx, MultiplePredictionQuery.Item item, ResponseElements.Context apiContext, Exception error) {
		try {
			AuditResult output = itemResp != null ? createResult(JSON.parse(JSON.json(itemResp), JsonObject.class)) : null;
			String timing = resp != null && resp.response != null ? JSON.json(resp.response.timing) : null;
			Optional<AuditTrailService.EmittableAuditObj> auditObj = createEvent(re, logger, input, output, error, timing, JSON.json(apiContext));
			if (auditObj.isPresent()) {
				AuditTrailService.EmittableAuditObj emittable = auditObj.get();
				if (resp != null && resp.response != null) {
					// note: if there is a batch, the entire batch always fails
					emittable.with("batchSize", "" + resp.response.results.size());
				}
				if (resp != null) {
					// note: if there is a batch, the entire batch always fails
					emittable.with("batchIdx", "" + idx)
						.withAll(resp.globalAdditionalAuditElements);
				}
				if (item != null) {
					emittable.with("userContext", item.context);
				}
				if (itemResp != null) {
					emittable.withAll(itemResp.additionalAuditElements);
				}
				emittable.emit();
			}
		} catch (Exception e) {
			logger.warn("failed to log queries", e);
		}
	}
	
	@Override
	protected String getMessageType() {
		return "prediction-query";
	}
	@Override
	protected String getQueryType() {
		return "prediction";
	}
	@Override
	protected String getInputPropertyName() {
		return "features";
	}
	
	/**
	 * The single query is used as the only item, so it supplies both the table row and the audited
	 * features.
	 */
	public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, SinglePredictionQuery query, QueryAPIKey apiKey, @Nullable RequestMetadata requestMetadata) throws Exception {
		MemTable table = tableFromItems(Lists.newArrayList(query));
		PipelineMessage message = new PipelineMessage();
		message.apiKey = apiKey;
		message.httpRequestMetadata = requestMetadata;
		message.itemsToPredict.add(query);
		message.table = table;
		message.explanations = getExplanationsParams(query.explanations);
		message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
		for (int i = 0; i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}
		return predictAndLog(startTimeN, re, message, false);
	}

	public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re, MultiplePredictionQuery query, QueryAPIKey apiKey, @Nullable RequestMetadata requestMetadata) throws Exception {
		MemTable table = tableFromItems(query.items);
		PipelineMessage message = new PipelineMessage();
		message.apiKey = apiKey;
		message.httpRequestMetadata = requestMetadata;
		message.itemsToPredict.addAll(query.items);
		message.table = table;
		message.explanations = getExplanationsParams(query.explanations);
		message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
		for (int i = 0; i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}
		return predictAndLog(startTimeN, re, message, false);
	}
	
	/**
	 * Forecast messages carry no request metadata and no explanation settings, and itemsToPredict
	 * stays empty.
	 */
	public PredictionResponse forecast(long startTimeN, ServiceManager.RefcountedEndpoint re, ForecastQuery query, QueryAPIKey apiKey) throws Exception {
		MemTable table = tableFromItemsToForecast(query.items);
		PipelineMessage message = new PipelineMessage();
		message.apiKey = apiKey;
		message.itemsToForecast.addAll(query.items);
		message.table = table;
		message.pyPredictionAdvancedOptions = query.pyPredictionAdvancedOptions;
		for (int i = 0; i < table.rows.size(); i++) {
			message.prePredictIgnoreReasons.add(null);
		}
		return predictAndLog(startTimeN, re, message, true);
	}

	/**
	 * Returns null for configs that are not a PredictionEndpointConfig. Otherwise it fills missing
	 * fields from the endpoint defaults, mutating the passed query when one is given. With
	 * outputExplanations on and no query, a new one is returned with enabled true and the
	 * configured method, count and Shapley background size. An explicit enabled false stays false,
	 * but the other fields are still filled.
	 */
	private ExplanationsQuery getExplanationsParams(ExplanationsQuery explanationsQuery) {
		if (config instanceof PredictionEndpointConfig) {
			PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) this.config;
			ExplanationsQuery resolvedQuery = explanationsQuery != null ? explanationsQuery : new ExplanationsQuery();

			// No explanations for Java models
			if (predictionEndpointConfig.useJava && Boolean.TRUE.equals(resolvedQuery.enabled)) {
				throw new IllegalArgumentException("Explanations are not compatible with java scoring");
			}

			if (predictionEndpointConfig.outputExplanations || Boolean.TRUE.equals(resolvedQuery.enabled)) {
				if (resolvedQuery.enabled == null) {
					resolvedQuery.enabled = true;
				}
				if (resolvedQuery.method == null) {
					resolvedQuery.method = predictionEndpointConfig.individualExplanationParams.method;
				}
				if (resolvedQuery.nExplanations == null) {
					resolvedQuery.nExplanations = predictionEndpointConfig.individualExplanationParams.nbExplanations;
				}
				if (resolvedQuery.nMonteCarloSteps == null) {
					resolvedQuery.nMonteCarloSteps = predictionEndpointConfig.individualExplanationParams.shapleyBackgroundSize;
				}
			}

			return resolvedQuery;
		} else {
			return null;
		}
	}
	
	final private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.handler");
	
	/**
	 * Rows are added in item order, so row i of the table corresponds to item i of the query.
	 */
	private MemTable tableFromItems(List<MultiplePredictionQuery.Item> queryItems) {
		MemTable table = new MemTable();
		for (MultiplePredictionQuery.Item item : queryItems) {
			table.addRowFromJsonObject(item.features);
		}
		table.addDumbRowsIfEmpty();
		return table;
	}
	
	private MemTable tableFromItemsToForecast(List<JsonObject> queryItems) {
		MemTable table = new MemTable();
		for (JsonObject item : queryItems) {
			table.addRowFromJsonObject(item);
		}
		table.addDumbRowsIfEmpty();
		return table;
	}
	
	/** @returns post enrich data if {@code auditIt || returnIt}, and {@code null} otherwise */ 
	protected List<JsonObject> collectPostEnrichDataIfNeeded(PipelineMessage pm, boolean auditIt, boolean returnIt) {
		List<JsonObject> postEnrich = null;
		if (auditIt || returnIt) {
			postEnrich = new ArrayList<>();
			for (int i = 0; i < pm.itemsToPredict.size(); i++) {
				if (pm.prePredictIgnoreReasons.get(i) != null) {
					postEnrich.add(null);
				} else {
					JsonObject postEnrichI = new JsonObject();
					Row r = pm.table.rows.get(i);
					for (Column col: pm.table.columns()) {
						postEnrichI.addProperty(col.getName(), r.get(col));
					}
					postEnrich.add(postEnrichI);
				}
			}
		}
		return postEnrich;
	}
	
	/**
	 * Does nothing when both flags are false, which is the same case where postEnrich is null.
	 * Otherwise it expects one entry per result; that size check runs only when assertions are
	 * enabled.
	 */
	protected void enrichPredictionResponseWithPostEnrichData(PredictionResponse resp, List<JsonObject> postEnrich, boolean auditIt, boolean returnIt) {
		if (!returnIt && !auditIt) return;
		
		assert(resp.results.size() == postEnrich.size());
		for (int i = 0; i < resp.results.size(); i++) {
			if (returnIt) {
				resp.results.get(i).postEnrich = postEnrich.get(i);
			}
			if (auditIt) {
				resp.results.get(i).additionalAuditElements.add("postEnrich", postEnrich.get(i));
			}
		}
	}
}
