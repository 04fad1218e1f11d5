package eu.velvevo.commons.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Registry of the time measures (chrono points) of the application, by code. The points are
 * listed and switched on or off by the administration services.
 */
public class ChronoMgr {

  /**
   * Guarded by its own monitor. The TreeMap keeps the codes sorted for getChronoPoints, and it
   * rejects a null code.
   */
  protected static final Map<String, ChronoPoint> sChronoPoints = new TreeMap<>();

  /**
   * Disabled chrono point in nanoseconds, without description.
   */
  public static ChronoPoint register(String pCode) {
    return register(pCode, null, false, TimeUnit.NANOSECONDS);
  }

  /**
   * Returns the chrono point of code pCode, created with these properties if it is not registered
   * yet (an already registered point is returned unchanged).
   */
  public static ChronoPoint register(String pCode, String pDescription, boolean pEnabled, TimeUnit pTimeUnit) {
    // The lookup and the put hold one lock, so two threads registering one code get the same
    // point. A later call's description, state and unit are ignored.
    synchronized (sChronoPoints) {
      ChronoPoint vPoint = sChronoPoints.get(pCode);
      if (vPoint == null) {
        vPoint = new ChronoPoint(pCode, pDescription, pEnabled, pTimeUnit);
        sChronoPoints.put(pCode, vPoint);
      }
      return vPoint;
    }
  }

  /**
   * Chrono point of code pCode, or null.
   */
  public static ChronoPoint getChronoPoint(String pCode) {
    synchronized (sChronoPoints) {
      return sChronoPoints.get(pCode);
    }
  }

  /**
   * The registered chrono points, sorted by code.
   */
  public static List<ChronoPoint> getChronoPoints() {
    synchronized (sChronoPoints) {
      // A copy, so callers iterate it without the lock.
      return new ArrayList<>(sChronoPoints.values());
    }
  }
}
