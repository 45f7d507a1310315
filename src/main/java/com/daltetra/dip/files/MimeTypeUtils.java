package com.daltetra.dip.files;

public class MimeTypeUtils {
    public static class MimeType {
        public final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static MimeType fromExtension(String extension) {
        return new MimeType("json".equalsIgnoreCase(extension) ? "application/json" : "application/octet-stream");
    }
}
