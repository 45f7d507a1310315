package com.daltetra.dip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The build's version, read from the resource that Maven fills in. */
public class ApplicationConfigurator {
    public static class DSSVersion {
        public String product_version;
    }

    public static DSSVersion getDSSVersion() {
        DSSVersion version = new DSSVersion();
        Properties props = new Properties();
        try (InputStream is = ApplicationConfigurator.class.getResourceAsStream("/apinode-version.properties")) {
            if (is != null) props.load(is);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the version", e);
        }
        version.product_version = props.getProperty("version", "dev");
        return version;
    }
}
