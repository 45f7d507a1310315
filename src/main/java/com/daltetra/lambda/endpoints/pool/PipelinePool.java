/*
 * Bounds and reuses the pipelines of one endpoint. total counts the pipelines made and not yet
 * dropped through destroyOnError, and idle holds the free ones; the pool's monitor guards both. A
 * pipeline is built outside the lock after its slot is reserved, so a slow start does not block
 * release. release, destroyOnError and a failed build all wake waiters, and after destroy, waiters
 * give up.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.model.serverconfig.ServerEndpointConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pipelines of one endpoint: init makes minPipelines, acquire reuses an idle one or makes one up
 * to maxPipelines, else waits up to acquireTimeoutMs.
 */
public class PipelinePool<P extends PoolablePipeline> {
    private final PoolCallbacks<P> callbacks;
    private final String name;
    private final ServerEndpointConfig.PoolConfig config;
    /**
     * Used as a stack, so the most recently released pipeline is reused first.
     */
    private final Deque<P> idle = new ArrayDeque<>();
    private int total;
    private boolean destroyed;

    public PipelinePool(PoolCallbacks<P> callbacks, String serviceId, String endpointId, ServerEndpointConfig.PoolConfig config) {
        this.callbacks = callbacks;
        this.name = serviceId + "/" + endpointId;
        this.config = config;
    }

    public void init() throws Exception {
        for (int i = 0; i < config.minPipelines; i++) {
            P p = callbacks.instantiatePipeline();
            synchronized (this) {
                total++;
                idle.push(p);
            }
        }
    }

    public P acquire() throws Exception {
        long deadline = System.currentTimeMillis() + config.acquireTimeoutMs;
        synchronized (this) {
            // The loop rechecks after each wake-up and recomputes the time left. With
            // acquireTimeoutMs 5000 and both of maxPipelines 2 busy, a caller woken after 3 s
            // waits at most 2 s more.
            while (idle.isEmpty() && total >= config.maxPipelines) {
                long left = deadline - System.currentTimeMillis();
                if (destroyed || left <= 0) {
                    throw new EndpointUnavailableException("No pipeline of " + name + " became free within " + config.acquireTimeoutMs + " ms");
                }
                wait(left);
            }
            if (!idle.isEmpty()) return idle.pop();
            // The slot is reserved before the lock is left, so concurrent callers cannot go past
            // maxPipelines.
            total++;
        }
        try {
            return callbacks.instantiatePipeline();
        } catch (Exception e) {
            // The reserved slot is given back and waiters are woken, so a failed build does not
            // shrink the pool's capacity.
            synchronized (this) {
                total--;
                notifyAll();
            }
            throw e;
        }
    }

    public synchronized void release(P pipeline) {
        if (destroyed) {
            pipeline.destroy();
            return;
        }
        idle.push(pipeline);
        notifyAll();
    }

    public void destroyOnError(P pipeline) {
        logger.info("Destroying failed pipeline of " + name);
        pipeline.destroy();
        synchronized (this) {
            total--;
            notifyAll();
        }
    }

    /**
     * Only idle pipelines are destroyed here; release destroys busy ones when they come back.
     */
    public synchronized void destroy() {
        destroyed = true;
        while (!idle.isEmpty()) {
            idle.pop().destroy();
        }
        notifyAll();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.pool");
}
