package com.daltetra.dip.io;

import com.daltetra.kernels.AbstractLambdaPythonKernel;

/** The user code in a kernel raised: carries the kernel's error. */
public class SocketBlockLinkKernelException extends Exception {
    public final SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    private String logTail;

    public SocketBlockLinkKernelException(SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        super(error.message);
        this.error = error;
    }

    /** Adds the last lines of the kernel's log to the message. */
    public SocketBlockLinkKernelException withLogTail(AbstractLambdaPythonKernel kernel) {
        logTail = kernel.getLogTail(20);
        return this;
    }

    @Override
    public String getMessage() {
        return logTail == null ? super.getMessage() : super.getMessage() + "\nKernel log tail:\n" + logTail;
    }
}
