/*
 * Boots the API node. It builds the context from the data directory, wires a Spring MVC context
 * into an embedded Jetty server, starts Jetty, then schedules activity reporting. main starts the
 * node, registers a shutdown hook that calls stop, and blocks until Jetty ends. stop cancels
 * reporting, destroys services, stops Jetty and closes Spring, in that order.
 */
package com.daltetra.lambda.server;

import com.codahale.metrics.servlets.HealthCheckServlet;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/** Starts the node: java ... LambdaServer DATADIR PORT. */
public class LambdaServer {
    private final Server server;
    private final AnnotationConfigWebApplicationContext springContext;

    private LambdaServer(Server server, AnnotationConfigWebApplicationContext springContext) {
        this.server = server;
        this.springContext = springContext;
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        // args[0] is the data directory and args[1] the port. Missing or non-numeric arguments
        // throw before the server is built.
        LambdaServer node = start(new File(args[0]), Integer.parseInt(args[1]));
        // The hook routes JVM termination, whether normal exit or a signal, through stop.
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop));
        // Blocks the main thread until the server stops.
        node.server.join();
    }

    /** Loads DATADIR's server config and services and serves them on the port (0: a free one). */
    public static LambdaServer start(File dataDir, int port) throws Exception {
        StdLambdaContext context = new StdLambdaContext(dataDir);
        AnnotationConfigWebApplicationContext springContext = new AnnotationConfigWebApplicationContext();
        springContext.register(LambdaSpringConfig.class);
        // The context is registered as a ready-made singleton named stdLambdaContext before the
        // Spring context is refreshed. This lets bean methods such as passwordEncryptionService
        // take it as a parameter.
        springContext.addBeanFactoryPostProcessor(bf -> bf.registerSingleton("stdLambdaContext", context));

        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(springContext));
        // Load on startup: the dispatcher, and with it the Spring context, initializes when Jetty
        // starts rather than on the first request. The getBean call after server.start relies on
        // this.
        dispatcher.setInitOrder(1);
        handler.addServlet(dispatcher, "/");
        // Health checks get their own servlet at /healthcheck; every other path goes to the Spring
        // dispatcher.
        handler.addServlet(new ServletHolder(new HealthCheckServlet(APINodeMetrics.healthChecks)), "/healthcheck");
        server.setHandler(handler);
        server.start();

        LambdaServer node = new LambdaServer(server, springContext);
        ActivityMonitoringSettings settings = context.getMandatoryConfig().activityMonitoringSettings;
        // Only Push settings carry a frequency. Any other settings, including null, pass 0.
        springContext.getBean(ActivityMonitoringService.class).scheduleSendActivityIfNeeded(
                settings instanceof ActivityMonitoringSettings.Push ? ((ActivityMonitoringSettings.Push) settings).frequencyInMinutes : 0);
        logger.info("API node serving " + dataDir + " on port " + node.getPort());
        return node;
    }

    public int getPort() {
        // Reads the port the first connector actually bound, so with port 0 it returns the port
        // the system chose.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Cancels the schedule, ends the kernels and stops serving. */
    public void stop() {
        // The steps run in this order. The first exception skips the remaining steps and is only
        // logged.
        try {
            springContext.getBean(ActivityMonitoringService.class).cancelSchedule();
            springContext.getBean(ServicesService.class).destroy();
            server.stop();
            springContext.close();
        } catch (Exception e) {
            logger.error("Failed to stop cleanly", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.server");
}
