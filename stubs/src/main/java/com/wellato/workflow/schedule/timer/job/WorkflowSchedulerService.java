/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * The scheduler that runs workflow timer jobs (timer events, task retries) on a daemon thread, from the
 * first getInstance until destroy.
 */
package com.wellato.workflow.schedule.timer.job;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkflowSchedulerService {

    private static WorkflowSchedulerService instance;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "WorkflowScheduler");
        thread.setDaemon(true);
        return thread;
    });

    private WorkflowSchedulerService() {
    }

    public static synchronized WorkflowSchedulerService getInstance() {
        if (instance == null) {
            instance = new WorkflowSchedulerService();
        }
        return instance;
    }

    /** Runs the job once after the delay. */
    public ScheduledFuture<?> schedule(final Runnable job, final long delayMillis) {
        return executor.schedule(job, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops the scheduler and drops its pending jobs; a later getInstance starts a new one. */
    public void destroy() {
        executor.shutdownNow();
        synchronized (WorkflowSchedulerService.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
