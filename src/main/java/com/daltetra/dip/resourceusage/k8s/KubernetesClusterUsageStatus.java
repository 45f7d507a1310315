package com.daltetra.dip.resourceusage.k8s;

/** The status of a Kubernetes cluster: a type only, since the node runs on none. */
public class KubernetesClusterUsageStatus {
}
