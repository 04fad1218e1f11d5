package eu.velvevo.commons.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of the trace points of the application, by code. The points are listed and switched
 * on or off by the administration services.
 */
public class TraceMgr {

  /**
   * Guarded by its own monitor. The TreeMap keeps the codes sorted for getTracePoints, and it
   * rejects a null code.
   */
  protected static final Map<String, TracePoint> sTracePoints = new TreeMap<>();

  /**
   * Disabled trace point without description.
   */
  public static TracePoint register(String pCode) {
    return register(pCode, null, false);
  }

  /**
   * Trace point without description.
   */
  public static TracePoint register(String pCode, boolean pEnabled) {
    return register(pCode, null, pEnabled);
  }

  /**
   * Disabled trace point.
   */
  public static TracePoint register(String pCode, String pDescription) {
    return register(pCode, pDescription, false);
  }

  /**
   * Returns the trace point of code pCode, created with pDescription and the initial state
   * pEnabled if it is not registered yet (an already registered point is returned unchanged).
   */
  public static TracePoint register(String pCode, String pDescription, boolean pEnabled) {
    // The lookup and the insertion hold one lock, so concurrent registrations of one code share
    // the point. A later call's pDescription and pEnabled are ignored.
    synchronized (sTracePoints) {
      TracePoint vPoint = sTracePoints.get(pCode);
      if (vPoint == null) {
        vPoint = new TracePoint(pCode, pDescription, pEnabled);
        sTracePoints.put(pCode, vPoint);
      }
      return vPoint;
    }
  }

  /**
   * Trace point of code pCode, or null.
   */
  public static TracePoint getTracePoint(String pCode) {
    synchronized (sTracePoints) {
      return sTracePoints.get(pCode);
    }
  }

  /**
   * The registered trace points, sorted by code.
   */
  public static List<TracePoint> getTracePoints() {
    synchronized (sTracePoints) {
      // A copy, so callers iterate it without the lock.
      return new ArrayList<>(sTracePoints.values());
    }
  }
}
