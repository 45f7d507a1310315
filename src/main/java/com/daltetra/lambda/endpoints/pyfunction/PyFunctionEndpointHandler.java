/*
 * Serves one Python function endpoint by sending each JSON call to a pooled pipeline and turning
 * the kernel's reply into an API response. The constructor injects the context and password
 * service, init builds the pool and the per-endpoint meters and timer, and run borrows one
 * pipeline per call. A pipeline goes back to the pool only after a call the kernel reports ok; on
 * any thrown error it goes to destroyOnError instead. destroy shuts the whole pool down.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PyFunctionEndpointHandler extends FunctionEndpointHandlerBase<PyFunctionEndpointConfig, PyFunctionPipeline> {
    @Autowired
    protected LambdaContext lmContext;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    /**
     * Autowiring runs after super(config), so lmContext and passwordEncryptionService are still
     * null while the base constructor executes.
     */
    public PyFunctionEndpointHandler(PyFunctionEndpointConfig config) {
        super(config);
        SpringUtils.getInstance().autowire(this);
    }

    protected PipelinePool<PyFunctionPipeline> pool;

    protected Meter requestsMeter;
    protected Meter successRequestMeter;
    protected Timer totalTimer;

    /**
     * Order matters: the base init runs first, then the pool is built from
     * serverEndpointConfig.pool and the endpoint id, the meters are registered under the service
     * and endpoint ids, and pool.init is called last.
     */
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        assert lmContext != null;

        pool = new PipelinePool<PyFunctionPipeline>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);

        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");

        pool.init();
    }

    /**
     * Builds a fresh pipeline from this endpoint's config and context; the pool is handed this
     * handler when it is created.
     */
    @Override
    public PyFunctionPipeline instantiatePipeline() throws Exception {
        return new PyFunctionPipeline(this.config, this.context);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }

    /**
     * A null apiKey leaves usedAPIKey unset, otherwise the key goes through decryptIfEncrypted.
     * Timings are reported in microseconds: if acquire takes 2,500,000 ns, wait is 2500. Execution
     * spans from the end of acquire to the kernel's reply, so it also covers building the request.
     */
    public FunctionResponse run(JsonObject input, QueryAPIKey apiKey, @Nonnull RequestMetadata requestMetadata) throws Exception {
        FunctionResponse resp = new FunctionResponse();
        requestsMeter.mark();

        long beforeAcquire = System.nanoTime();
        PyFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();
        try {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {

                PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();

                kernelReq.params = input;
                kernelReq.httpRequestMetadata = JSON.toJsonObject(requestMetadata);
                if (apiKey != null) {
                    kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(apiKey.key);
                }

                PyFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, PyFunctionKernel.FunctionResponse.class, "Failed to run function");
                long afterExecute = System.nanoTime();
                if (logger.isTraceEnabled()) {
                    logger.trace("Kernel returned " + JSON.json(kernelRet));
                }
                // A kernel-reported failure is turned into an exception so the Throwable handler
                // below destroys the pipeline instead of reusing it, and successRequestMeter is
                // not marked.
                if (!kernelRet.ok) {
                    throw new Exception(kernelRet.reason);
                }
                successRequestMeter.mark();
                // An absent or JSON-null result leaves response unset and sets responseIsEmpty
                // instead.
                if (kernelRet.resp != null && !kernelRet.resp.isJsonNull()) {
                    resp.response = kernelRet.resp;
                } else {
                    resp.responseIsEmpty = true;
                }

                resp.timing.wait = (afterAcquire - beforeAcquire) / 1000L;
                resp.timing.execution = (afterExecute - afterAcquire) / 1000L;
                resp.timing.functionInternal = kernelRet.execTimeUS;

                // Release is on the success path only; every exception path destroys the pipeline
                // instead.
                pool.release(pipeline);

                return resp;
            }
        } catch (SocketBlockLinkKernelException e) {
            // The kernel's log tail is attached before destroyOnError runs, then the same
            // exception is rethrown.
            e.withLogTail(pipeline.getKernel());
            pool.destroyOnError(pipeline);
            throw e;
        } catch (Throwable t) {
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.endpoints.pyfunction");


}
