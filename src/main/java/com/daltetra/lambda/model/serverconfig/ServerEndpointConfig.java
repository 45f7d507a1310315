/*
 * Pipeline pool settings: by default 1 to 4 pipelines and 10000 ms to acquire one.
 */
package com.daltetra.lambda.model.serverconfig;

public class ServerEndpointConfig {
    public static class PoolConfig {
        public int minPipelines = 1;
        public int maxPipelines = 4;
        public long acquireTimeoutMs = 10000;
    }

    public PoolConfig pool = new PoolConfig();
}
