package com.daltetra.lambda.model.serverconfig;

import com.daltetra.lambda.model.api.SinglePredictionQuery;

import java.util.ArrayList;
import java.util.List;

/** What the prediction endpoint configs share: enrichment and test queries. */
public class PredictionEndpointConfigBase extends LambdaEndpointConfig {
    public enum MissingLookupKeyBehavior {
        IMPUTE,
        IGNORE
    }

    /** Columns looked up in a table by the features named in lookupKeys. */
    public static class EnrichMapping {
        public String connection;
        public String table;
        public List<String> lookupKeys = new ArrayList<>();
        public List<String> columns = new ArrayList<>();
        public MissingLookupKeyBehavior missingLookupKeyBehavior = MissingLookupKeyBehavior.IMPUTE;
    }

    public List<EnrichMapping> enrichMapping = new ArrayList<>();
    public boolean auditPostEnrichData;
    public boolean returnPostEnrichData;
    public List<SinglePredictionQuery> testQueries = new ArrayList<>();
}
