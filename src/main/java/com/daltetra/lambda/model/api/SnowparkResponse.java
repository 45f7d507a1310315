/*
 * Packs indexed results back into Snowpark's row format, keeping their order and indices.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/** {"data": [[rowIndex, result], ...]}. */
public class SnowparkResponse {
    public List<List<Object>> data = new ArrayList<>();

    public static <T> SnowparkResponse fromResponses(List<Pair<Integer, T>> responses) {
        SnowparkResponse resp = new SnowparkResponse();
        for (Pair<Integer, T> r : responses) {
            // Each pair becomes a two-element list, so (3, result) becomes [3, result]. List.of
            // rejects a null result with a NullPointerException.
            resp.data.add(List.of(r.first, r.second));
        }
        return resp;
    }
}
