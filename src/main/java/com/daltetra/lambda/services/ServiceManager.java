/*
 * Keeps one service's running state: it reads each generation's config.json once and caches it,
 * picks a generation for each call from the mapping in the shared ServiceState, and builds, caches
 * and finally destroys one endpoint handler per generation and endpoint pair. A call goes through
 * acquireEndpoint, which chooses the generation and returns the cached or newly started handler
 * with its counter raised, and is paired with releaseEndpoint. The config cache and the handler
 * map are guarded by the manager's own lock, while the counter is atomic.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.ServiceState;
import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One service: its generations, the mapping that dispatches calls to them, and the handlers of
 * their endpoints, built once per (generation, endpoint).
 */
public class ServiceManager {
    /** A handler held while a call runs. */
    public class RefcountedEndpoint {
        private final LambdaEndpointHandler<?> handler;
        /**
         * Raised by acquireEndpoint and lowered by releaseEndpoint; atomic because both change it
         * outside the manager's lock.
         */
        private final AtomicInteger refcount = new AtomicInteger();

        RefcountedEndpoint(LambdaEndpointHandler<?> handler) {
            this.handler = handler;
        }

        public LambdaEndpointHandler<?> getHandler() {
            return handler;
        }

        /**
         * Reads the mapping when called, so the metadata follows the service state at that moment
         * rather than when the handler was acquired.
         */
        public JsonObject getAuditMetadata() {
            return getCurrentGenerationsMapping().auditMetadata;
        }
    }

    private final String serviceId;
    private final File serviceFolder;
    private final ServiceState state;
    private final IEndpointFactory endpointFactory;
    /**
     * Parsed config.json per generation id, filled lazily by getConfig and guarded by the
     * manager's lock.
     */
    private final Map<String, LambdaServiceConfig> configs = new HashMap<>();
    /**
     * Handlers keyed as generationId + "/" + endpointId, so the same endpoint in v1 and v2 gets
     * two separate handlers.
     */
    private final Map<String, RefcountedEndpoint> endpoints = new HashMap<>();

    public ServiceManager(String serviceId, File serviceFolder, ServiceState state, IEndpointFactory endpointFactory) {
        this.serviceId = serviceId;
        this.serviceFolder = serviceFolder;
        this.state = state;
        this.endpointFactory = endpointFactory;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * The live mapping from the shared state, not a copy; an entry list that is empty marks the
     * service as not deployed.
     */
    public GenerationsMapping getCurrentGenerationsMapping() {
        return state.mapping;
    }

    /** The config of the mapping's first generation. */
    public LambdaServiceConfig getConfig() {
        // Throws IndexOutOfBoundsException when the mapping has no entries.
        return getConfig(state.mapping.entries.get(0).generation);
    }

    public synchronized LambdaServiceConfig getConfig(String generationId) {
        // computeIfAbsent stores nothing when the loader throws, so a generation whose config
        // could not be read is read again on the next call.
        return configs.computeIfAbsent(generationId, gen -> {
            File f = new File(getGenerationFolder(gen), "config.json");
            try {
                return JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), LambdaServiceConfig.class);
            } catch (IOException e) {
                // The read failure is wrapped in an unchecked exception because the
                // computeIfAbsent loader cannot throw IOException.
                throw new IllegalArgumentException("Cannot read generation " + gen + " of service " + serviceId + ": " + e.getMessage(), e);
            }
        });
    }

    File getGenerationFolder(String generationId) {
        return new File(serviceFolder, "gen/" + generationId);
    }

    /** The generation named by the dispatch, else one drawn by proba: from the dispatch key's hash when there is one. */
    String chooseGeneration(PredictionQueryDispatch dispatch) {
        // A forced generation must be one of the mapping's entries; a folder on disk that the
        // mapping does not name still gives NotFoundException.
        if (dispatch != null && dispatch.forcedGeneration != null) {
            for (GenerationsMapping.Entry e : state.mapping.entries) {
                if (e.generation.equals(dispatch.forcedGeneration)) return e.generation;
            }
            throw new NotFoundException("Generation " + dispatch.forcedGeneration + " is not mounted in service " + serviceId);
        }
        double draw;
        if (dispatch != null && dispatch.dispatchKey != null) {
            int hash = Hashing.murmur3_32_fixed().hashString(dispatch.dispatchKey, StandardCharsets.UTF_8).asInt();
            // The 32-bit murmur3 hash, taken as unsigned and divided by 2^32, lands in [0, 1), so
            // one dispatch key always maps to the same draw; a hash of -1 gives 4294967295 /
            // 4294967296, just under 1.
            draw = Integer.toUnsignedLong(hash) / 4294967296.0;
        } else {
            draw = ThreadLocalRandom.current().nextDouble();
        }
        // Probas need not add up to 1 because the draw is scaled by their total. With two entries
        // of proba 1 the total is 2, and a draw of 0.7 becomes 1.4, which passes the first bound
        // of 1 and stops at the second bound of 2.
        double total = state.mapping.entries.stream().mapToDouble(e -> e.proba).sum();
        double cumulated = 0;
        for (GenerationsMapping.Entry e : state.mapping.entries) {
            cumulated += e.proba;
            if (draw * total < cumulated) return e.generation;
        }
        // Reached when the scaled draw is below no bound, for instance when every proba is 0 and
        // both sides stay 0; with an empty mapping this get throws.
        return state.mapping.entries.get(state.mapping.entries.size() - 1).generation;
    }

    public RefcountedEndpoint acquireEndpoint(String endpointId, PredictionQueryDispatch dispatch) {
        // Chosen before the lock is taken, since the choice reads only the mapping.
        String generationId = chooseGeneration(dispatch);
        RefcountedEndpoint re;
        // Lookup and start happen under one lock, so concurrent first calls start a single
        // handler; a start failure throws before put and leaves the pair absent, so the next call
        // tries again.
        synchronized (this) {
            re = endpoints.get(generationId + "/" + endpointId);
            if (re == null) {
                re = new RefcountedEndpoint(startHandler(generationId, endpointId));
                endpoints.put(generationId + "/" + endpointId, re);
            }
        }
        re.refcount.incrementAndGet();
        return re;
    }

    private LambdaEndpointHandler<?> startHandler(String generationId, String endpointId) {
        // Looked up outside the try, so an unknown endpoint id stays a NotFoundException instead
        // of becoming EndpointUnavailableException.
        LambdaEndpointConfig config = getConfig(generationId).endpoints.stream().filter(e -> endpointId.equals(e.id)).findFirst()
                .orElseThrow(() -> new NotFoundException("Endpoint " + endpointId + " not found in service " + serviceId));
        LambdaEndpointHandler<?> handler = null;
        try {
            ServiceGenContext ctx = new ServiceGenContext(serviceId, generationId, getGenerationFolder(generationId));
            handler = endpointFactory.build(config, ctx);
            handler.init(ctx);
            return handler;
        } catch (Exception e) {
            logger.error("Endpoint " + serviceId + "/" + endpointId + " could not start", e);
            if (handler != null) {
                try {
                    handler.destroy();
                } catch (RuntimeException e2) {
                    logger.warn("Failed to clean up endpoint", e2);
                }
            }
            throw new EndpointUnavailableException("Endpoint " + endpointId + " of service " + serviceId + " could not start: " + e.getMessage(), e);
        }
    }

    public void releaseEndpoint(RefcountedEndpoint re) {
        re.refcount.decrementAndGet();
    }

    /** Ends every handler. */
    public synchronized void destroy() {
        for (RefcountedEndpoint re : endpoints.values()) {
            re.handler.destroy();
        }
        endpoints.clear();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.services");
}
