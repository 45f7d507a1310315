/*
 * Loads every service folder under DATADIR/services once Spring has injected its fields, reading
 * each state.json into a ServiceManager kept in a map sorted by service id, and registers a health
 * check for each prediction endpoint that declares test queries. Lookups treat a service whose
 * mapping has no entries as not deployed: getServiceManagerCheck and listActiveServiceIds skip it,
 * while getServiceManager returns it as is. getGenerations compares the folders on disk with the
 * mapping, and destroy passes shutdown on to each manager.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.health.PredictionEndpointHealthCheck;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.ServiceState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The services of DATADIR/services, loaded at start. */
@Service
public class ServicesService implements InitializingBean {
    /** A generation folder of a service, and whether the mapping names it. */
    public static class Generation {
        /**
         * Name of the folder under gen.
         */
        public String generationId;
        /**
         * True only when an entry of the current mapping names this folder.
         */
        public boolean mounted;
    }

    @Autowired private StdLambdaContext context;
    @Autowired private IEndpointFactory endpointFactory;

    /**
     * A TreeMap, so listActiveServiceIds returns ids in sorted order.
     */
    private final Map<String, ServiceManager> managers = new TreeMap<>();

    private File getServicesFolder() {
        return new File(context.getDataDir(), "services");
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        // listFiles gives null when the services folder is missing or unreadable, and that case is
        // treated as no services.
        File[] folders = getServicesFolder().listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            String serviceId = folder.getName();
            ServiceManager sm = new ServiceManager(serviceId, folder, readState(serviceId), endpointFactory);
            managers.put(serviceId, sm);
            logger.info("Loaded service " + serviceId);
            // Only generations that the mapping names are scanned; getConfig parses and caches
            // each generation's config along the way.
            for (GenerationsMapping.Entry e : sm.getCurrentGenerationsMapping().entries) {
                for (LambdaEndpointConfig ec : sm.getConfig(e.generation).endpoints) {
                    if (ec instanceof PredictionEndpointConfigBase && !((PredictionEndpointConfigBase) ec).testQueries.isEmpty()) {
                        // The name is unregistered first. An endpoint declared by several mounted
                        // generations is registered again for each of them, so the check kept is
                        // the one built from the last such generation. Only the first test query
                        // is used.
                        APINodeMetrics.healthChecks.unregister(serviceId + "." + ec.id);
                        APINodeMetrics.healthChecks.register(serviceId + "." + ec.id,
                                new PredictionEndpointHealthCheck(serviceId, ec.id, ((PredictionEndpointConfigBase) ec).testQueries.get(0)));
                    }
                }
            }
        }
    }

    public ServiceState readState(String serviceId) throws IOException {
        File f = new File(getServicesFolder(), serviceId + "/state.json");
        ServiceState state = JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), ServiceState.class);
        // A state with no mapping gets an empty one, so the service loads but counts as not
        // deployed.
        if (state.mapping == null) state.mapping = new GenerationsMapping();
        return state;
    }

    public ServiceManager getServiceManager(String serviceId) {
        // Null for an unknown id; a service that is not deployed is still returned.
        return managers.get(serviceId);
    }

    /** The manager of an active service, else NotFoundException. */
    public ServiceManager getServiceManagerCheck(String serviceId) {
        ServiceManager sm = managers.get(serviceId);
        if (sm == null || sm.getCurrentGenerationsMapping().entries.isEmpty()) {
            throw new NotFoundException("Service not found: " + serviceId);
        }
        return sm;
    }

    /** The manager of the one active service. */
    public ServiceManager getUniqueServiceManagerCheckExistence() {
        List<String> ids = listActiveServiceIds();
        if (ids.isEmpty()) throw new NotFoundException("No service is deployed");
        // Several deployed services is an internal error rather than a 404, since no single
        // service can be chosen.
        if (ids.size() > 1) throw ErrorContext.ice("Several services are deployed: " + ids);
        return managers.get(ids.get(0));
    }

    public List<String> listActiveServiceIds() {
        return managers.values().stream().filter(sm -> !sm.getCurrentGenerationsMapping().entries.isEmpty())
                .map(ServiceManager::getServiceId).collect(Collectors.toList());
    }

    public List<Generation> getGenerations(String serviceId) throws IOException {
        ServiceManager sm = getServiceManagerCheck(serviceId);
        // Every entry of the gen folder is listed, mounted or not; list gives null when that
        // folder is missing.
        String[] names = new File(getServicesFolder(), serviceId + "/gen").list();
        if (names == null) throw new IOException("No generation folder in service " + serviceId);
        List<Generation> out = new ArrayList<>();
        for (String name : names) {
            Generation g = new Generation();
            g.generationId = name;
            g.mounted = sm.getCurrentGenerationsMapping().entries.stream().anyMatch(e -> name.equals(e.generation));
            out.add(g);
        }
        return out;
    }

    /** Ends the handlers of every service. */
    public void destroy() {
        managers.values().forEach(ServiceManager::destroy);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.services");
}
