package com.daltetra.lambda.services;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The openapi.json of a service's current generation. */
@Service
public class LambdaOpenAPIService {
    @Autowired private ServicesService servicesService;

    /** The file, or null when the generation has none; NotFoundException for an unknown service. */
    public File getOpenAPIDocFileOrNull_Check(String serviceId) {
        ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
        File f = new File(sm.getGenerationFolder(sm.getCurrentGenerationsMapping().entries.get(0).generation), "openapi.json");
        return f.isFile() ? f : null;
    }
}
