package com.daltetra.dip.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The block framing of the kernel link: a 4-byte big-endian length, then UTF-8 JSON. */
public class SocketBlockLinkInteraction {
    /** What a kernel sends back as {"kernelError": {...}} when the user code raised. */
    public static class SocketBlockLinkKernelError {
        public String message;
        private String pythonExceptionClassName;
        public Integer customHttpStatusCode;

        public String getPythonExceptionClassName() {
            return pythonExceptionClassName;
        }
    }

    static void writeBlock(DataOutputStream out, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static String readBlock(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
