/*
 * Quartz job that posts the current activity metrics to a deployer endpoint. Sending happens only
 * when the server config holds PushExplicit settings, which supply the URL, the API key and the
 * SSL trust flag.
 */
package com.daltetra.lambda.monitoring;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.maintainance.InterruptAndPrintStackTraceAfterTimeoutTask;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.io.IOException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

public class SendActivityTask extends InterruptAndPrintStackTraceAfterTimeoutTask {

    @Autowired
    private ActivityMonitoringService activityMonitoringService;

    @Autowired
    private StdLambdaContext context;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");

    public SendActivityTask() {
        // Quartz creates this job itself, so the constructor asks Spring to fill the autowired
        // fields.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void executeWithTimeout(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            sendActivityToDeployer();
        } catch (IOException e) {
            // Quartz logs through SLF4J, which has no binding here
            logger.error("Could not send activity metrics", e);
            // Rethrown so Quartz also records the run as failed after it is logged here.
            throw new JobExecutionException(e);
        }
    }

    public void sendActivityToDeployer() throws IOException {
        if(!(context.getMandatoryConfig().activityMonitoringSettings instanceof ActivityMonitoringSettings.PushExplicit)) return;
        ActivityMonitoringSettings.PushExplicit config = (ActivityMonitoringSettings.PushExplicit) context.getMandatoryConfig().activityMonitoringSettings;

        // Building the payload moves the rate baselines forward, so a payload that then fails to
        // send leaves a gap in the reported rates.
        String graphitePayload = activityMonitoringService.getActivityMetricsInGraphiteRawFormat();
        logger.info("Sending activity metrics to deployer listening at " + config.activityServerAPIURL);
        // The stored key is decrypted only if encrypted. try-with-resources closes the client even
        // when the post fails.
        try (APIKeyAuthAPIClient httpClient = new APIKeyAuthAPIClient(config.activityServerAPIURL,
                passwordEncryptionService.decryptIfEncrypted(config.apiKey),
                config.trustAllSSLCertificates)) {

            // Posts to the base URL itself, with the whole newline-joined payload in one form
            // field.
            String resp = httpClient.postFormToStringV("",
                    "graphitePayload", graphitePayload);
            logger.info(resp);
        } catch (Exception e) {
            // Wrapping every failure as IOException sends it through the same logging and
            // JobExecutionException path in executeWithTimeout.
            throw new IOException("Failed to send activity metrics", e) ;
        }
    }
}
