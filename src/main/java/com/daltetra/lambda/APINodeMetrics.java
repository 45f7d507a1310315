/*
 * Holds one process-wide metric registry and one health-check registry, and names per-endpoint
 * meters and timers in the metric registry. Name parts are joined with dots, so ("svc", "ep",
 * "requests") gives "endpoints.svc.ep.requests", and asking again for the same name returns the
 * same meter or timer.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheckRegistry;

/** The node's metrics, by service, endpoint and name, and its health checks. */
public class APINodeMetrics {
    public static final MetricRegistry registry = new MetricRegistry();
    public static final HealthCheckRegistry healthChecks = new HealthCheckRegistry();

    public static Meter endpointMeter(String serviceId, String endpointId, String name) {
        return registry.meter(MetricRegistry.name("endpoints", serviceId, endpointId, name));
    }

    public static Timer endpointTimer(String serviceId, String endpointId, String name) {
        return registry.timer(MetricRegistry.name("endpoints", serviceId, endpointId, name));
    }
}
