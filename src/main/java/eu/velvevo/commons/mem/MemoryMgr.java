package eu.velvevo.commons.mem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.timer.CyclicLauncher;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the registered {@link IMemoryOwner}s to free memory. Every {@link #sCheckPeriodInCycles}
 * cycles of the {@link CyclicLauncher} (one minute), the heap use gives the priority: the used part
 * of the maximum heap, in tenths (0 to 10).
 */
public class MemoryMgr {

  /**
   * Read only when the first owner registers and the checker is added; a later change has no
   * effect on a checker already running.
   */
  public static int sCheckPeriodInCycles = 12;

  protected static final CopyOnWriteArrayList<IMemoryOwner> sOwners = new CopyOnWriteArrayList<>();

  /**
   * One instance kept so that removeLauncher gets the very object given to addLauncher.
   */
  protected static final Runnable sChecker = MemoryMgr::checkMemory;

  public static synchronized void registerMemoryOwner(IMemoryOwner pOwner) {
    // The checker is added only when the list goes from empty to one owner; addIfAbsent ignores an
    // owner already registered.
    if (sOwners.addIfAbsent(pOwner) && sOwners.size() == 1) {
      CyclicLauncher.get().addLauncher(sChecker, sCheckPeriodInCycles);
    }
  }

  public static synchronized void unregisterMemoryOwner(IMemoryOwner pOwner) {
    if (sOwners.remove(pOwner) && sOwners.isEmpty()) {
      CyclicLauncher.get().removeLauncher(sChecker);
    }
  }

  /**
   * Priority for the current heap use.
   */
  protected static int getCurrentPriority() {
    Runtime vRuntime = Runtime.getRuntime();
    long vUsed = vRuntime.totalMemory() - vRuntime.freeMemory();
    // Example: 768 MB used of a 1024 MB maximum gives 768 * 10 / 1024 = 7.
    int vPriority = (int) (vUsed * 10 / vRuntime.maxMemory());
    return Math.max(0, Math.min(10, vPriority));
  }

  /**
   * Asks every owner to free memory at this priority.
   *
   * @return the estimated bytes freed.
   */
  protected static long freeMemory(int pPriority) {
    long vFreed = 0;
    // The copy-on-write list iterates over a snapshot, so owners may register or unregister during
    // the loop. One failing owner does not stop the others.
    for (IMemoryOwner vOwner : sOwners) {
      try {
        vFreed += vOwner.freeMemory(pPriority);
      } catch (Exception e) {
        LogMgr.publishException(e, "Free memory failed in %s.", vOwner);
      }
    }
    return vFreed;
  }

  protected static void checkMemory() {
    freeMemory(getCurrentPriority());
  }

}
