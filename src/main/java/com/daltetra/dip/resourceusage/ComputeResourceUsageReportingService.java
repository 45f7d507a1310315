package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

public interface ComputeResourceUsageReportingService {
    void reportStart(ComputeResourceUsage computeResourceUsage);

    void reportUpdate(ComputeResourceUsage computeResourceUsage);

    void reportComplete(ComputeResourceUsage computeResourceUsage);

    void reportK8SClusterStatus(KubernetesClusterUsageStatus clusterStatus);
}
