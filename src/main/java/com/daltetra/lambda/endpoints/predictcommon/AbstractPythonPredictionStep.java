/*
 * Shared helpers for prediction steps that hand work to a Python model. toRecords turns the
 * message's in-memory table into a column-oriented JSON payload and leaves out every row marked as
 * ignored. toResponse takes the flat per-type result lists returned for the kept rows and puts the
 * ignored rows back as placeholders. The result list it builds lines up index for index with the
 * original rows. Both methods depend on message.prePredictIgnoreReasons having one entry per table
 * row.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractPythonPredictionStep implements PredictionStep {
	
	/**
	 * Collects the raw results grouped by task type. toResponse merges the lists in a fixed order,
	 * so at most one kind is expected to be filled for a given call.
	 */
	public static class InternalPredictionResponse {
		public List<PredictionResponse.RegressionResponseItem> regression = new ArrayList<>();
		public List<PredictionResponse.ClassificationResponseItem> classification = new ArrayList<>();
		public List<PredictionResponse.ObjectDetectionResponseItem> objectDetection = new ArrayList<>();
		public List<PredictionResponse.TimeseriesForecastingResponseItem> timeseriesForecasting = new ArrayList<>();
		public List<PredictionResponse.CausalPredictionResponseItem> causalPrediction = new ArrayList<>();
		
		public List<PredictionResponse.ArbitraryPrimitiveResponseItem> arbitraryPrimitive = new ArrayList<>();
		public List<PredictionResponse.ArbitraryObjectResponseItem> arbitraryObject = new ArrayList<>();
		public List<PredictionResponse.ArbitraryArrayResponseItem> arbitraryArray = new ArrayList<>();
		public List<PredictionResponse.ClusteringResponseItem> clustering = new ArrayList<>();
		
		public long execTimeUS;
		public Long explanationsTimeUS;
	}
	
	/**
	 * Payload handed to the Python side. serialized counts cells rather than rows, and usedAPIKey
	 * holds the decrypted key, or null when the message has no key.
	 */
	public static class PreparedRecords {
		public JsonObject obj;
		public int serialized;
		public String usedAPIKey;
		@Nullable public JsonObject httpRequestMetadata;
	}
	
	/**
	 * Builds a map of column name to a JSON array of values, one value per non-ignored row. Every
	 * column skips the same rows, so the arrays stay the same length and stay aligned. A null
	 * schemaMap turns off the floating-point handling, and every value is then sent as its raw
	 * string.
	 */
	protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> schemaMap, PasswordEncryptionService passwordEncryptionService) {
		PreparedRecords out = new PreparedRecords();
		
		JsonObject obj = new JsonObject();
		JsonObject columns = new JsonObject();
		int serializedCells = 0;
		
		// Unlike Java model, the Python models don't like having a skipped row, so only feed the valid rows
		for (MemColumn memCol : message.table.columnsList) {
			JsonArray arr = new JsonArray();
			
			int rowIdx = 0;
			for (MemRow row : message.table.rows) {
				// rowIdx must move forward on this skip path as well as at the end of the loop, or
				// later rows would be checked against the wrong ignore reason.
				if (message.prePredictIgnoreReasons.get(rowIdx) != null) {
					logger.info("Not serializing row " + rowIdx);
					rowIdx++;
					continue;
				}
				SchemaColumn sc = schemaMap == null ? null : schemaMap.get(memCol.getName());
				String v = row.get(memCol);
				if (v == null) {
					// The cast selects the Boolean overload of add, which appends a JSON null for
					// a missing cell.
					arr.add((Boolean)null);
				} else {
					// Blank strings skip parsing and are sent as they are. A non-blank value that
					// fails to parse becomes null, and a parsed one is sent as Double.toString, so
					// "1e3" becomes "1000.0".
					if (StringUtils.isNotBlank(v) && sc != null && sc.getType().isFloatingPoint()) {
						Double d = DKUDoubles.tryParse(v);
						if (d == null) {
							arr.add((Boolean)null);
						} else {
							// We cannot send NaN and +/-Infinity in JSON unless we send them as strings :) but at least python accepts them 
							arr.add(new JsonPrimitive(d.toString()));
						}
					} else {
						arr.add(new JsonPrimitive(v));
					}
				}
				
				// Counts cells across all columns: 3 columns and 2 kept rows give 6.
				serializedCells++;
				rowIdx++;
			}
			columns.add(memCol.getName(), arr);
		}
		obj.add("records", columns);
		if (message.explanations != null) {
			obj.add("explanations", JSON.toJsonObject(message.explanations));
		}
		
		out.obj = obj;
		out.serialized = serializedCells;
		if (message.apiKey != null) {
			out.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(message.apiKey.key);
		}
		out.httpRequestMetadata = JSON.toJsonObject(message.httpRequestMetadata);
		
		return out;
	}
	
	/**
	 * Forecasting results are used as is. Other results are reinserted around the ignored rows, so
	 * ret.results has one entry per row of prePredictIgnoreReasons. The explanation timing is set
	 * only in the non-forecasting branch.
	 */
	protected PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
		PredictionResponse ret = new PredictionResponse();
		
		if (!iret.timeseriesForecasting.isEmpty()) {
			ret.results.addAll(iret.timeseriesForecasting);
		} else {
			List<PredictionResponse.PredictionResponseItem> resultItems = new ArrayList<>();
			resultItems.addAll(iret.regression);
			resultItems.addAll(iret.classification);
			resultItems.addAll(iret.objectDetection);
			resultItems.addAll(iret.arbitraryPrimitive);
			resultItems.addAll(iret.arbitraryObject);
			resultItems.addAll(iret.arbitraryArray);
			resultItems.addAll(iret.clustering);
			resultItems.addAll(iret.causalPrediction);
			
			int idxInResultItems = 0;
			// Result items are consumed in order, one per non-ignored row. With reasons [null, R,
			// null] and results [a, b], the output is [a, ignored(R), b]. Fewer results than kept
			// rows makes get throw.
			for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
				if (message.prePredictIgnoreReasons.get(i) != null) {
					PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
					item.ignored = true;
					item.ignoreReason = message.prePredictIgnoreReasons.get(i);
					ret.results.add(item);
				} else {
					ret.results.add(resultItems.get(idxInResultItems));
					idxInResultItems++;
				}
			}
	
			ret.timing.predictionExplain = iret.explanationsTimeUS;
		}
		ret.timing.predictionPredict = iret.execTimeUS;
		
		return ret;
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
