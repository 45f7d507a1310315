/*
 * Settings for a standard model endpoint, including its default individual-explanation parameters.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.lambda.model.api.ExplanationsQuery;

/** A standard model: model.pkl in modelFolder. */
public class PredictionEndpointConfig extends PredictionEndpointConfigBase {
    public static class IndividualExplanationParams {
        /**
         * Defaults are the ICE method, 3 explanations and a Shapley background size of 100.
         */
        public ExplanationsQuery.Method method = ExplanationsQuery.Method.ICE;
        public int nbExplanations = 3;
        public int shapleyBackgroundSize = 100;
    }

    public String modelFolder;
    public String codeEnv;
    public boolean useJava;
    public boolean outputExplanations;
    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();
}
