package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.endpoints.pool.PoolablePipeline;

public abstract class PoolablePipelineWithEnrich implements PoolablePipeline {
}
