/*
 * Declares how to run a command after a delay, at a fixed rate or with a fixed delay. The
 * command-last defaults forward to the deprecated command-first methods, which implementations
 * supply.
 */
package eu.velvevo.core.executor;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface IDelayedExecutor {

  default Future<?> executeIn(long pDelay, TimeUnit pUnit, Runnable pCommand) {
    return executeIn(pCommand, pDelay, pUnit);
  }

  default ScheduledFuture<?> executeAtFixedRate(long pInitialDelay, long pPeriod, TimeUnit pUnit, Runnable pCommand) {
    return executeAtFixedRate(pCommand, pInitialDelay, pPeriod, pUnit);
  }

  default ScheduledFuture<?> executeWithFixedDelay(long pInitialDelay, long pDelay, TimeUnit pUnit, Runnable pCommand) {
    return executeWithFixedDelay(pCommand, pInitialDelay, pDelay, pUnit);
  }

  @Deprecated
  Future<?> executeIn(Runnable pCommand, long pDelay, TimeUnit pUnit);

  @Deprecated
  ScheduledFuture<?> executeAtFixedRate(Runnable pCommand, long pInitialDelay, long pPeriod, TimeUnit pUnit);

  @Deprecated
  ScheduledFuture<?> executeWithFixedDelay(Runnable pCommand, long pInitialDelay, long pDelay, TimeUnit pUnit);

  /**
   * Adds stopExecutor for the owner that shuts the scheduler down, keeping it off the plain
   * interface.
   */
  public static interface IDelayedExecutorInternal extends IDelayedExecutor {
    void stopExecutor();
  }


}
