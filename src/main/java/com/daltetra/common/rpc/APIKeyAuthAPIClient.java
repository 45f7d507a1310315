package com.daltetra.common.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Calls another server with an API key as the HTTP Basic user name. */
public class APIKeyAuthAPIClient implements AutoCloseable {
    private final String baseURL;
    private final String apiKey;
    private final boolean trustAllSSLCertificates;

    public APIKeyAuthAPIClient(String baseURL, String apiKey, boolean trustAllSSLCertificates) {
        this.baseURL = baseURL;
        this.apiKey = apiKey;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }

    /** Posts the name, value pairs as a form to baseURL + path and returns the body. */
    public String postFormToStringV(String path, String... namesAndValues) throws IOException, GeneralSecurityException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseURL + path).openConnection();
        if (trustAllSSLCertificates && conn instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new IOException("HTTP " + status + " from " + baseURL + path + ": " + body);
            return body;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void close() {
    }
}
