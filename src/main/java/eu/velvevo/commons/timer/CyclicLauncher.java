package eu.velvevo.commons.timer;

import eu.velvevo.commons.log.LogMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs registered tasks periodically on one shared daemon thread. The clock ticks every
 * {@link #sCycleInMs} ms (5 s); a task registered with a period of n runs every n ticks. Tasks must
 * be short: they run one after the other. An exception of a task is published and does not stop it.
 */
public class CyclicLauncher {

  /**
   * Length of one cycle, read when the launcher starts.
   */
  public static long sCycleInMs = 5000;

  protected static final CyclicLauncher sSingleton = new CyclicLauncher();

  public static CyclicLauncher get() {
    return sSingleton;
  }

  protected static class Launcher {
    final int fPeriod;
    /**
     * Ticks since the last run; after creation it is only changed by tick(), on the timer thread.
     */
    int fCount = 0;

    Launcher(int pPeriod) {
      // A period of 0 or less runs the task on every tick.
      fPeriod = Math.max(1, pPeriod);
    }
  }

  /**
   * A concurrent map, so tasks can be added or removed while tick() iterates.
   */
  protected final Map<Runnable, Launcher> fLaunchers = new ConcurrentHashMap<>();

  protected ScheduledExecutorService fTimer;

  protected ScheduledFuture<?> fTick;

  /**
   * Runs pTask every pPeriodInCycles cycles, the first time after that many cycles. Adding a task
   * already there changes its period.
   */
  public void addLauncher(Runnable pTask, int pPeriodInCycles) {
    // A new Launcher resets the count, so a task added again waits a whole new period.
    fLaunchers.put(pTask, new Launcher(pPeriodInCycles));
    startIfNeeded();
  }

  public void removeLauncher(Runnable pTask) {
    fLaunchers.remove(pTask);
  }

  protected synchronized void startIfNeeded() {
    // The timer is created once and never stopped, even when no task is left.
    if (fTimer != null) return;
    fTimer = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
      Thread vThread = new Thread(pRunnable, "CyclicLauncher");
      vThread.setDaemon(true);
      return vThread;
    });
    // sCycleInMs is read only here. With a fixed delay, a slow tick pushes the next one back and
    // runs never overlap.
    fTick = fTimer.scheduleWithFixedDelay(this::tick, sCycleInMs, sCycleInMs, TimeUnit.MILLISECONDS);
  }

  protected void tick() {
    for (Map.Entry<Runnable, Launcher> vEntry : fLaunchers.entrySet()) {
      Launcher vLauncher = vEntry.getValue();
      // Example: with a period of 3, the task runs on ticks 3, 6, 9...
      if (++vLauncher.fCount < vLauncher.fPeriod) continue;
      vLauncher.fCount = 0;
      try {
        vEntry.getKey().run();
      } catch (Throwable e) {
        // Throwable is caught because an exception escaping tick() would cancel every later tick
        // of the executor.
        LogMgr.publishException(e, "Cyclic task %s failed.", vEntry.getKey());
      }
    }
  }

}
