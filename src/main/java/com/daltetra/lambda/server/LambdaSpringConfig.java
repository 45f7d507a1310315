/*
 * Declares the node's Spring beans beyond those found by the component scan. Beans that take
 * StdLambdaContext receive the singleton that LambdaServer registers before the context starts,
 * and they place their files under its data directory.
 */
package com.daltetra.lambda.server;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.misc.LambdaConnectionsDAO;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;

import java.io.File;

import org.quartz.SchedulerException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/** The node's Spring context: the scanned controllers and services, and the beans below. */
@Configuration
@EnableWebMvc
@ComponentScan("com.daltetra.lambda")
public class LambdaSpringConfig {
    @Bean
    public SpringUtils springUtils() {
        return new SpringUtils();
    }

    @Bean
    public PasswordEncryptionService passwordEncryptionService(StdLambdaContext context) {
        return new PasswordEncryptionService(new File(context.getDataDir(), "config/secret-key"));
    }

    @Bean
    public AuditTrailService auditTrailService(StdLambdaContext context) {
        return new AuditTrailService(new File(context.getDataDir(), "run/audit.log"));
    }

    @Bean
    public IEndpointFactory endpointFactory() {
        // The bean is exposed under the interface type, so injection points ask for
        // IEndpointFactory.
        return new EndpointFactory();
    }

    @Bean
    public LambdaConnectionsDAO lambdaConnectionsDAO() {
        return new LambdaConnectionsDAO();
    }

    @Bean
    public ActivityMonitoringService activityMonitoringService() throws SchedulerException {
        return new ActivityMonitoringService();
    }
}
