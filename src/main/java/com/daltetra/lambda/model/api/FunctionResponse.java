/*
 * Result of a function endpoint call. timing is always allocated, while apiContext stays null
 * until it is set.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonElement;

public class FunctionResponse {
    public JsonElement response;
    public boolean responseIsEmpty;
    public ResponseElements.Timing timing = new ResponseElements.Timing();
    public ResponseElements.Context apiContext;
}
