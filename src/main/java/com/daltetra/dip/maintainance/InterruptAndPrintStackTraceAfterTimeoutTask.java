package com.daltetra.dip.maintainance;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job that runs executeWithTimeout and, past the timeout, prints the thread's stack and
 * interrupts it.
 */
public abstract class InterruptAndPrintStackTraceAfterTimeoutTask implements Job {
    protected long getTimeoutMs() {
        return 5 * 60 * 1000L;
    }

    public abstract void executeWithTimeout(JobExecutionContext context) throws JobExecutionException;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        Thread worker = Thread.currentThread();
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder("Task " + getClass().getName() + " timed out, interrupting it:");
                for (StackTraceElement e : worker.getStackTrace()) sb.append("\n\tat ").append(e);
                logger.error(sb);
                worker.interrupt();
            }
        }, getTimeoutMs());
        try {
            executeWithTimeout(context);
        } finally {
            timer.cancel();
        }
    }

    private static final Logger logger = Logger.getLogger("dku.maintenance");
}
