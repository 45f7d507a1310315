/*
 * The caller's explanation request. The fields are boxed, so an unset option is null rather than
 * false or zero.
 */
package com.daltetra.lambda.model.api;

public class ExplanationsQuery {
    public enum Method {
        ICE,
        SHAPLEY
    }

    public Boolean enabled;
    public Method method;
    public Integer nExplanations;
    public Integer nMonteCarloSteps;
}
