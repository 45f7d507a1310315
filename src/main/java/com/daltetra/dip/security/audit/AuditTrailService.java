package com.daltetra.dip.security.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/** Appends one JSON line per event to the audit log. */
public class AuditTrailService {
    /** An event that knows the trail it goes to. */
    public class EmittableAuditObj extends AuditObj {
        public EmittableAuditObj(String topic) {
            super(topic);
        }

        public void emit() {
            AuditTrailService.this.emit(this);
        }
    }

    private final File auditLog;

    public AuditTrailService(File auditLog) {
        this.auditLog = auditLog;
    }

    public synchronized void emit(AuditObj event) {
        event.obj.addProperty("timestamp", System.currentTimeMillis());
        auditLog.getParentFile().mkdirs();
        try (Writer w = new FileWriter(auditLog, StandardCharsets.UTF_8, true)) {
            w.write(event.obj.toString() + "\n");
        } catch (IOException e) {
            logger.error("Failed to write audit event", e);
        }
    }

    private static final Logger logger = Logger.getLogger("dku.audit");
}
