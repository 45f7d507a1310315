package com.daltetra.dip;

import com.codahale.metrics.Timer;

public class DSSMetrics {
    /** Times a block: the time is recorded in the timer when closed. */
    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        private TimeCtx(Timer.Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() {
            ctx.stop();
        }
    }

    public static TimeCtx timeCtx(Timer timer) {
        return new TimeCtx(timer.time());
    }
}
