/*
 * Turns per-endpoint request meters and timers into Graphite plaintext lines and drives their
 * periodic sending through a Quartz scheduler. scheduleSendActivityIfNeeded registers
 * SendActivityTask on a cron trigger, and each run calls back into
 * getActivityMetricsInGraphiteRawFormat. Rates are differences between the current meter counts
 * and the counts kept in lastCounts from the previous call. Every call therefore both reports and
 * resets the baseline, so calls should come only from the scheduled task. cancelSchedule empties
 * the scheduler.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Meter;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityMonitoringService {

    @Autowired
    private ServicesService servicesService;

    @Autowired
    private StdLambdaContext context;
    /**
     * Built and started in the constructor, so scheduling works as soon as the bean exists.
     */
    private final Scheduler metricsScheduler;

    public ActivityMonitoringService() throws SchedulerException {
        this.metricsScheduler = StdSchedulerFactory.getDefaultScheduler();
        logger.info("Initialization of Activity metrics scheduler");
        metricsScheduler.start();
    }


    public void scheduleSendActivityIfNeeded(int frequencyInMinutes) throws IOException {
        LambdaServerConfig lsc = context.getMandatoryConfig();
        // Only Push settings get a job; any other settings log and return without touching
        // existing jobs.
        if((lsc.activityMonitoringSettings instanceof ActivityMonitoringSettings.Push))
            logger.infoV("Scheduling sending api activity metrics with %s minutes frequency", frequencyInMinutes);
        else {
            logger.infoV("NOT scheduling sending api activity metrics.");
            return;
        }

        JobDetail job = JobBuilder.newJob(SendActivityTask.class)
                .withIdentity("dku.SendActivity-job")
                .build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("dku.SendActivity-trigger")
                .withSchedule(CronScheduleBuilder.cronSchedule(String.format("0 */%s * * * ?", frequencyInMinutes))
                        .withMisfireHandlingInstructionFireAndProceed())
                .build();

        try {
            // Clearing before scheduling drops any previous job and trigger with these identities,
            // so a second call replaces the first instead of failing on a duplicate key.
            metricsScheduler.clear();
            metricsScheduler.scheduleJob(job, trigger);
            logger.info("Scheduled task successfully added : " + job.getKey().toString());
        } catch (SchedulerException e) {
            logger.error("Error scheduling the sending of activity metrics. No metrics will be sent automatically.", e);
        }
    }

    public String getActivityMetricsInGraphiteRawFormat() {
        List<String> metrics = new ArrayList<>();

        List<String> serviceIds = servicesService.listActiveServiceIds();
        logger.debug("Start getting activity metrics for services: [" + String.join(" ," , serviceIds) + "]");

        for (String serviceId : serviceIds) {
            ServiceManager sm = servicesService.getServiceManager(serviceId);

            // A service is skipped, with a logged error, whenever its mapping, its audit metadata
            // or its deployment id is missing. Only services that can be tied to a deployment
            // produce metrics.
            GenerationsMapping mapping = sm.getCurrentGenerationsMapping();
            if (mapping == null) {
                logger.error("Can't find generation mappings for service service: " + serviceId + ". Won't send activity metrics for it.");
                continue;
            }

            JsonObject auditMetadata = mapping.auditMetadata;
            if (auditMetadata == null || !auditMetadata.has("apiDeployerDeployment")) {
                logger.error("Can't read auditMetadata for service " + serviceId + ", and so can't get its deployment id. Won't send activity metrics for it.");
                continue;
            }

            JsonObject apiDeployerDeployment = auditMetadata.getAsJsonObject("apiDeployerDeployment");
            if (!apiDeployerDeployment.has("deploymentId")) {
                logger.error("Can't determine deployment id for service " + serviceId + " from it's audit metadata. Won't send activity metrics for it.");
                continue;
            }

            String deploymentId = apiDeployerDeployment.getAsJsonPrimitive("deploymentId").getAsString();

            Set<String> endpointIds = null;
            try {
                // Collects the endpoint ids of every mounted generation into a set, so an endpoint
                // shared by two generations is reported once.
                endpointIds = servicesService.getGenerations(serviceId).stream().filter(g -> g.mounted)
                        .flatMap(g -> sm.getConfig(g.generationId).endpoints.stream())
                        .map(e -> e.id)
                        .collect(Collectors.toSet());
            } catch (IOException | IllegalArgumentException e) {
                logger.error("Can't determine endpoints for service " + serviceId, e);
                continue;
            }

            for (String endpointId : endpointIds) {
                // Metric paths take the form deploymentId.endpointId.field, for example
                // "dep1.predict.<field>".
                String metricId = deploymentId + "." + endpointId;
                long now = System.currentTimeMillis();
                Map<String, Double> rateByMetricName = new HashMap<>();

                List<String> metricNames = Arrays.asList(
                        "requests",
                        "successRequests");
                for (String metricName : metricNames) {
                    String fullMetricId = metricId + "." + metricName;

                    Meter meter = APINodeMetrics.endpointMeter(serviceId, endpointId, metricName);

                    // A new entry starts with count 0 and timestamp 0. The first rate for a metric
                    // is therefore its whole count divided by the time since the epoch, which is
                    // close to zero.
                    LastCount lastCount = lastCounts.computeIfAbsent(fullMetricId, k -> new LastCount());
                    long currentCount = meter.getCount();
                    // Events per second since the previous call: a count going from 100 to 160
                    // over 60000 ms gives 60 / 60000 * 1000 = 1.0.
                    double currentRate = 1.0 * (currentCount - lastCount.count) / (now - lastCount.timestamp) * 1000;

                    lastCount.timestamp = now;
                    lastCount.count = currentCount;

                    rateByMetricName.put(metricName, currentRate);
                }

                double allRequestsRate = rateByMetricName.get("requests");
                // Errors are whatever requests did not succeed: 1.0 total and 0.8 successes give
                // 0.2 errors per second.
                double errorRequestsRate = allRequestsRate - rateByMetricName.get("successRequests");

                // Codahale timers record nanoseconds, so dividing by 1e6 yields milliseconds.
                double avgProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId,
                        "totalProcessing").getSnapshot().getMean() / 1e6;

                double p95ProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId,
                        "totalProcessing").getSnapshot().get95thPercentile() / 1e6;

                // Graphite plaintext lines carry the timestamp in epoch seconds.
                long time = now / 1000;
                metrics.add(metricId + "." + ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName() + " " + allRequestsRate + " " + time);
                metrics.add(metricId + "." + ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName() + " " + errorRequestsRate + " " + time);

                // Processing-time lines are sent only when some requests arrived since the last
                // call.
                if (allRequestsRate != 0) {
                    metrics.add(metricId + "." + ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName() + " " + avgProcessingTimeInMs + " " + time);
                    metrics.add(metricId + "." + ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName() + " " + p95ProcessingTimeInMs + " " + time);
                }
            }

            logger.traceV("Prepared activity metrics for service: %s, deployment: %s and endpoints: [%s]", serviceId, deploymentId, String.join(", ", endpointIds));
        }

        logger.debug("Finished getting activity metrics, got " + metrics.size() + " metrics");
        return String.join("\n", metrics);
    }

    /**
     * Clears every job and trigger on the scheduler, not just the activity job.
     */
    public void cancelSchedule() {
        try {
            metricsScheduler.clear();
        } catch (SchedulerException e) {
            logger.error("Could not cancel the scheduling sending of activity metrics.", e);
        }
    }

    // Only used while calculating metrics
    private class LastCount {
        // Time of the last rate computation
        long timestamp;
        // Count at this time
        long count;
    }

    // Metrics id => lastCount
    private Map<String, LastCount> lastCounts = new HashMap<>();

    private final static DKULogger logger = DKULogger.getLogger("dku.monitoring");
}
