/*
 * Builds one new pipeline for PipelinePool, which calls it outside its lock.
 */
package com.daltetra.lambda.endpoints.pool;

public interface PoolCallbacks<P extends PoolablePipeline> {
    P instantiatePipeline() throws Exception;
}
