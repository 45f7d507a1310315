/*
 * Reports compute resource usage by emitting audit-trail events to AuditTrailService. Start,
 * update and complete each emit an event of topic compute-resource-usage, with a msgType naming
 * the phase and the usage serialized to a JSON object, so consumers can tell the phases apart only
 * by msgType. Kubernetes cluster status reports are accepted and dropped.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose audit service is field-injected, so reporting works only on a
 * container-managed instance.
 */
@Service
public class LambdaComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {

    @Autowired
    AuditTrailService auditTrailService;


    /**
     * All three report methods build the same event shape and differ only in the msgType suffix,
     * which here marks the start of usage.
     */
    @Override
    public void reportStart(ComputeResourceUsage computeResourceUsage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-start")
                .with("computeResourceUsage", JSON.toJsonObject(computeResourceUsage)));
    }

    @Override
    public void reportUpdate(ComputeResourceUsage computeResourceUsage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-update")
                .with("computeResourceUsage", JSON.toJsonObject(computeResourceUsage)));
    }

    /**
     * Marks the end of usage; the full usage object is serialized again rather than only the
     * change since the last update.
     */
    @Override
    public void reportComplete(ComputeResourceUsage computeResourceUsage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-complete")
                .with("computeResourceUsage", JSON.toJsonObject(computeResourceUsage)));
    }

    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus clusterStatus) {
        // do nothing
    }

}
