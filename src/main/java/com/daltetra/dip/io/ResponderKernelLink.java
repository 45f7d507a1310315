package com.daltetra.dip.io;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The node's end of a kernel link: it listens on a loopback port, accepts the kernel's one
 * connection, then sends requests and reads their replies.
 */
public class ResponderKernelLink implements AutoCloseable {
    private final ServerSocket serverSocket;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ResponderKernelLink() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits up to timeoutMs for the kernel to connect. */
    public void accept(int timeoutMs) throws IOException {
        serverSocket.setSoTimeout(timeoutMs);
        socket = serverSocket.accept();
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends the request and parses the reply, or throws the kernel's error. */
    public synchronized <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException, SocketBlockLinkKernelException {
        String reply;
        try {
            SocketBlockLinkInteraction.writeBlock(out, JSON.json(request));
            reply = SocketBlockLinkInteraction.readBlock(in);
        } catch (IOException e) {
            throw new IOException(errorMessage + ": kernel link failed (" + e.getMessage() + ")", e);
        }
        JsonObject obj = JSON.parse(reply, JsonObject.class);
        if (obj.has("kernelError")) {
            throw new SocketBlockLinkKernelException(JSON.parse(obj.get("kernelError"), SocketBlockLinkInteraction.SocketBlockLinkKernelError.class));
        }
        return JSON.parse(obj, responseClass);
    }

    @Override
    public void close() {
        try {
            if (socket != null) socket.close();
            serverSocket.close();
        } catch (IOException e) {
            // already gone
        }
    }
}
