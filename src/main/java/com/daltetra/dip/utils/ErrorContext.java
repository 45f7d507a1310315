package com.daltetra.dip.utils;

import org.apache.log4j.NDC;

/**
 * Log context pushed on the log4j NDC for the length of a block.
 */
public class ErrorContext {
    /** Pops the context it was returned for when closed. */
    public static class ACNDC implements AutoCloseable {
        @Override
        public void close() {
            NDC.pop();
        }
    }

    public static ACNDC pushWithNDC(String context) {
        NDC.push(context);
        return new ACNDC();
    }

    /** An internal error: the caller throws it. */
    public static IllegalStateException ice(String message) {
        return new IllegalStateException(message);
    }
}
