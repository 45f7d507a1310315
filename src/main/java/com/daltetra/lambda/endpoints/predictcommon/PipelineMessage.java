/*
 * Carries one request's data through enrichment and the prediction step. The table holds one row
 * per query item, and prePredictIgnoreReasons is a parallel per-row list. itemsToPredict or
 * itemsToForecast is filled depending on the entry point. The step reads the API key, the request
 * metadata and the explanation settings from here.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.model.api.ExplanationsQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class PipelineMessage {

	public MemTable table;
	public List<MultiplePredictionQuery.Item> itemsToPredict = new ArrayList<>();
	public List<JsonObject> itemsToForecast = new ArrayList<>(); // forecast query items are unmarshalled immediately
	public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
	public QueryAPIKey apiKey;
	@Nullable public RequestMetadata httpRequestMetadata;
	public Map<String, Integer> columnsSQLTypes = new HashMap<>();

	/**
	 * The handler fills this list with one null per table row before prediction. Later stages set
	 * an entry to mark that row as skipped, and results are realigned by this index.
	 */
	public List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>(); // non-null indicates ignored
	public ExplanationsQuery explanations;
}
