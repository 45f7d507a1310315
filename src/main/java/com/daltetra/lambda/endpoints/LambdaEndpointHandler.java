/*
 * Base for the handler of one endpoint in one generation. The config is fixed at construction,
 * while the generation context and the server-wide endpoint settings arrive in init. The per-call
 * response context and the audit events are built from both. Init must therefore run after
 * autowiring and before newContext or createEvent, since both read the context it sets. Subclasses
 * name the message and query types, and they may rename the property under which the call's input
 * is audited.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.ServerEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves one endpoint of one generation. Subclasses are made with new and autowire themselves;
 * init starts them and destroy ends them.
 */
public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {
    /** The output of one call, as audited. */
    public static class AuditResult {
        public final JsonElement output;

        AuditResult(JsonElement output) {
            this.output = output;
        }
    }

    protected final C config;
    protected ServiceGenContext context;
    protected ServerEndpointConfig serverEndpointConfig;

    @Autowired protected LambdaContext lmContext;
    @Autowired protected AuditTrailService auditTrailService;

    public LambdaEndpointHandler(C config) {
        this.config = config;
    }

    /**
     * Reads lmContext, so the subclass constructor must already have autowired this object, as the
     * subclasses here do with SpringUtils.
     */
    public void init(ServiceGenContext context) throws Exception {
        this.context = context;
        this.serverEndpointConfig = lmContext.getMandatoryConfig().serverEndpointConfig;
    }

    public abstract void destroy();

    public ResponseElements.Context newContext() {
        ResponseElements.Context ctx = new ResponseElements.Context();
        ctx.serviceId = context.getServiceId();
        ctx.endpointId = config.id;
        ctx.generation = context.getGenerationId();
        return ctx;
    }

    protected abstract String getMessageType();

    protected abstract String getQueryType();

    protected String getInputPropertyName() {
        return "params";
    }

    /**
     * The string must be JSON; it is parsed so that the audit event holds a JSON value rather than
     * a quoted string.
     */
    protected AuditResult createResult(String json) {
        return new AuditResult(JSON.parse(json, JsonElement.class));
    }

    protected AuditResult createResult(JsonElement output) {
        return new AuditResult(output);
    }

    /** The audit event of one call: its input, output or error, timing and the mapping's audit metadata. */
    protected Optional<AuditTrailService.EmittableAuditObj> createEvent(ServiceManager.RefcountedEndpoint re, DKULogger logger, JsonObject input,
                                                                        AuditResult output, Exception error, String timing, String apiContext) {
        AuditTrailService.EmittableAuditObj event = auditTrailService.new EmittableAuditObj("apinode-query");
        event.with("msgType", getMessageType())
                .with("queryType", getQueryType())
                .with("serviceId", context.getServiceId())
                .with("endpointId", config.id)
                .with("generation", context.getGenerationId())
                .with(getInputPropertyName(), input);
        if (output != null) event.with("output", output.output);
        // String.valueOf records a null exception message as the text "null".
        if (error != null) event.with("error", String.valueOf(error.getMessage()));
        // timing and apiContext arrive as JSON text and are parsed, so malformed text throws here
        // instead of being stored as a string.
        if (timing != null) event.with("timing", JSON.parse(timing, JsonElement.class));
        if (apiContext != null) event.with("apiContext", JSON.parse(apiContext, JsonElement.class));
        if (re.getAuditMetadata() != null) event.with("auditMetadata", re.getAuditMetadata());
        if (logger.isTraceEnabled()) logger.trace("Audit event for " + config.id);
        // This implementation always returns a present Optional.
        return Optional.of(event);
    }
}
