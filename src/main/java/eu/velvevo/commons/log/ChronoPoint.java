package eu.velvevo.commons.log;

import java.util.concurrent.TimeUnit;

/**
 * Named time measure (registered by ChronoMgr). While enabled, each begin() / end(begin) pair adds
 * a measure; the points give the count, total, min, max and average of their measures.
 * <pre>
 * long vTime = sChrono.begin();
 * try { ... } finally { sChrono.end(vTime); }
 * </pre>
 */
public class ChronoPoint {

  /**
   * Statistics of the measures of a point, in its time unit.
   */
  public static class ChronoPointResult {
    public final long count;
    public final long total;
    public final long min;
    public final long max;
    public final double average;

    public ChronoPointResult(long pCount, long pTotal, long pMin, long pMax) {
      count = pCount;
      total = pTotal;
      min = pMin;
      max = pMax;
      // With no measure the average is 0 rather than a division by zero.
      average = pCount > 0 ? (double) pTotal / pCount : 0;
    }
  }

  protected final String fCode;
  protected final String fDescription;
  protected final TimeUnit fTimeUnit;
  /**
   * Volatile because other threads switch it without the lock that end() takes.
   */
  protected volatile boolean fEnabled;

  /**
   * fCount, fTotal, fMin and fMax are guarded by this. fMin and fMax mean nothing while fCount is
   * 0.
   */
  protected long fCount;
  protected long fTotal;
  protected long fMin;
  protected long fMax;

  public ChronoPoint(String pCode, String pDescription, boolean pEnabled, TimeUnit pTimeUnit) {
    fCode = pCode;
    fDescription = pDescription;
    fEnabled = pEnabled;
    fTimeUnit = pTimeUnit != null ? pTimeUnit : TimeUnit.NANOSECONDS;
  }

  public String getCode() {
    return fCode;
  }

  /**
   * Text explaining what is measured, or null.
   */
  public String getDescription() {
    return fDescription;
  }

  /**
   * Unit of the measures (nanoseconds unless given at registration).
   */
  public TimeUnit getTimeUnit() {
    return fTimeUnit;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  /**
   * Enables or disables the measures; the measures already taken are kept.
   */
  public void setEnabled(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  /**
   * Start of a measure: the value to give to end(), 0 when the point is disabled.
   */
  public long begin() {
    if (!fEnabled) return 0;
    long vTime = System.nanoTime();
    // 0 means "disabled" to end(), so a clock reading of exactly 0 is moved to 1.
    return vTime != 0 ? vTime : 1;
  }

  /**
   * End of the measure started by begin() (which returned pBegin). Ignored when pBegin is 0 or the
   * point has been disabled meanwhile.
   */
  public void end(long pBegin) {
    // Measures begun while enabled but ended after disabling are dropped.
    if (pBegin == 0 || !fEnabled) return;
    // Converted before accumulating, with truncation: in milliseconds, a 1,500,000 ns measure
    // counts as 1.
    long vDuration = fTimeUnit.convert(System.nanoTime() - pBegin, TimeUnit.NANOSECONDS);
    synchronized (this) {
      // The first measure sets both bounds.
      if (fCount == 0) {
        fMin = vDuration;
        fMax = vDuration;
      } else {
        if (vDuration < fMin) fMin = vDuration;
        if (vDuration > fMax) fMax = vDuration;
      }
      fCount++;
      fTotal += vDuration;
    }
  }

  public synchronized boolean hasMeasures() {
    return fCount > 0;
  }

  public synchronized ChronoPointResult computeResult() {
    return new ChronoPointResult(fCount, fTotal, fMin, fMax);
  }

  @Override
  public String toString() {
    return fCode + (fEnabled ? " (enabled)" : " (disabled)");
  }
}
