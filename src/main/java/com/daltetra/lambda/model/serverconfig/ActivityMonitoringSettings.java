package com.daltetra.lambda.model.serverconfig;

/** How the node reports its activity to the deployer, read as the subclass that its type names. */
public abstract class ActivityMonitoringSettings {
    public abstract static class Push extends ActivityMonitoringSettings {
        public int frequencyInMinutes = 5;
    }

    public static class PushExplicit extends Push {
        public String activityServerAPIURL;
        public String apiKey;
        public boolean trustAllSSLCertificates;
    }

    public static Class<? extends ActivityMonitoringSettings> classForType(String type) {
        if ("PUSH_EXPLICIT".equals(type)) return PushExplicit.class;
        throw new IllegalArgumentException("Unknown activity monitoring settings type: " + type);
    }
}
