package com.daltetra.lambda.endpoints.pool;

/** What a pool holds: one kernel or connection, ended by destroy. */
public interface PoolablePipeline {
    void destroy();
}
