/*
 * Runs commands once after a delay, at a fixed rate, or with a fixed delay between runs, on a
 * scheduled thread pool with four core threads. Each scheduling method forwards straight to the
 * pool. stopExecutor shuts the pool down and waits a bounded time for running tasks.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.service.executor.SvcExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DelayedExecutor implements IDelayedExecutor.IDelayedExecutorInternal {

  public static TracePoint sTrace = TraceMgr.register(DelayedExecutor.class.getName());

  protected ScheduledThreadPoolExecutor fThreadExecutor;

  /**
   * Number of seconds stopExecutor waits for running tasks; it starts from the executor service's
   * default.
   */
  protected int fThreadAwaitTermination = SvcExecutor.sDefaultDelayKillThreadsInS;

  public DelayedExecutor() {
    fThreadExecutor = new ScheduledThreadPoolExecutor(4);
    // Delayed tasks that are not yet due when shutdown starts are dropped rather than run.
    fThreadExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }

  @Override
  public Future<?> executeIn(Runnable pCommand, long pDelay, TimeUnit pUnit) {
    return fThreadExecutor.schedule(pCommand, pDelay, pUnit);
  }

  @Override
  public ScheduledFuture<?> executeAtFixedRate(Runnable pCommand, long pInitialDelay, long pPeriod, TimeUnit pUnit) {
    return fThreadExecutor.scheduleAtFixedRate(pCommand, pInitialDelay, pPeriod, pUnit);
  }

  @Override
  public ScheduledFuture<?> executeWithFixedDelay(Runnable pCommand, long pInitialDelay, long pDelay, TimeUnit pUnit) {
    return fThreadExecutor.scheduleWithFixedDelay(pCommand, pInitialDelay, pDelay, pUnit);
  }

  @Override
  public void stopExecutor() {
    // The field is cleared before shutdown, so a second call does nothing; nothing can be
    // scheduled after a stop, because the field is then null.
    ScheduledExecutorService vExecutor = fThreadExecutor;
    if (vExecutor != null) {
      fThreadExecutor = null;
      try {
        if (sTrace.isEnabled())
          LogMgr.publishTrace("Start shutdown DelayedExecutor " + vExecutor);
        vExecutor.shutdown();
        // The result of the wait is ignored: tasks still running after the timeout are left
        // running, and the method returns.
        vExecutor.awaitTermination(fThreadAwaitTermination, TimeUnit.SECONDS);
        if (sTrace.isEnabled())
          LogMgr.publishTrace("End shutdown DelayedExecutor " + vExecutor);
      } catch (InterruptedException e) {
        LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
      }
    }
  }
}
