/*
 * Immutable record of one service generation, with its service id, generation id and folder,
 * handed to endpoint handlers at init and passed on to the kernels they start.
 */
package com.daltetra.lambda;

import java.io.File;

/** A generation of a service, and its folder. */
public class ServiceGenContext {
    private final String serviceId;
    private final String generationId;
    private final File generationFolder;

    public ServiceGenContext(String serviceId, String generationId, File generationFolder) {
        this.serviceId = serviceId;
        this.generationId = generationId;
        this.generationFolder = generationFolder;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getGenerationId() {
        return generationId;
    }

    /**
     * Handlers resolve codeFile and modelFolder against this folder.
     */
    public File getGenerationFolder() {
        return generationFolder;
    }
}
