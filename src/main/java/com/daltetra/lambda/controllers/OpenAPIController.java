/*
 * Serves a service's stored OpenAPI document as JSON after checking the request's authentication
 * against that service's configuration. A missing document yields a 404 rather than an error.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class OpenAPIController extends LambdaAPIControllerBase {

    @Autowired
    private ServicesService serviceService;
    @Autowired
    private AuthVerificationService authService;
    @Autowired
    private LambdaOpenAPIService lambdaOpenAPIService;


    @RequestMapping(value = "/public/api/v1/{serviceId}/swagger", method = RequestMethod.GET, produces = "application/json")
    public void serveSwagger(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        try (ACNDC serviceCtx = ErrorContext.pushWithNDC("svc:" + serviceId)) {
           // The guard avoids building the message string when trace logging is off.
           if (logger.isTraceEnabled()) {
               logger.trace("Got swagger file request for service " + serviceId);
           }
            // getServiceManagerCheck resolves the service whose config checkAuth uses, and both
            // run before the document is looked up.
            authService.checkAuth(serviceId, serviceService.getServiceManagerCheck(serviceId).getConfig(), req);
            // A null result means the service has no document. The handler then writes a 404 and
            // returns without opening any file.
            File openAPIDocFile = lambdaOpenAPIService.getOpenAPIDocFileOrNull_Check(serviceId);
            if (openAPIDocFile == null) {
                send404("Documentation file not found", resp);
                return;
            }
            InputStream inputStream = new FileInputStream(openAPIDocFile);
            // The content type comes from the "json" extension, not from the file's name. The name
            // is passed separately with the stream.
            writeStream(resp, inputStream, MimeTypeUtils.fromExtension("json").mimeType, openAPIDocFile.getName());
        }
    }

    /**
     * Shared by all requests and used only for the trace message above.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.openapi.controller");
}
