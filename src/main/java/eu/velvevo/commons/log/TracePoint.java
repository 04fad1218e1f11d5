package eu.velvevo.commons.log;

import eu.velvevo.commons.log.ILogMsg.LogType;

/**
 * Named trace point (registered by TraceMgr): its traces are published by LogMgr only while it is
 * enabled. The code is usually the class name of its owner.
 */
public class TracePoint {

  protected final String fCode;
  protected final String fDescription;
  /**
   * Volatile so that a setStatus from one thread is seen by the threads publishing traces, without
   * locking.
   */
  protected volatile boolean fEnabled;

  public TracePoint(String pCode, String pDescription, boolean pEnabled) {
    fCode = pCode;
    fDescription = pDescription;
    fEnabled = pEnabled;
  }

  public String getCode() {
    return fCode;
  }

  /**
   * Text explaining what is traced, or null.
   */
  public String getDescription() {
    return fDescription;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  /**
   * Same as isEnabled.
   */
  public boolean getStatus() {
    return fEnabled;
  }

  public void setStatus(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  /**
   * Publishes an Info trace (pArgs formatted in pMessage) when this point is enabled.
   */
  public void publishDebug(String pMessage, Object... pArgs) {
    // Enabled is tested first so that a disabled point neither formats nor concatenates the
    // message. Debug traces are published with the Info type.
    if (fEnabled) LogMgr.publishTrace("[" + fCode + "] " + LogMsg.format(pMessage, pArgs), LogType.Info);
  }

  /**
   * Publishes an Error trace (pArgs formatted in pMessage) when this point is enabled.
   */
  public void publishError(String pMessage, Object... pArgs) {
    if (fEnabled) LogMgr.publishTrace("[" + fCode + "] " + LogMsg.format(pMessage, pArgs), LogType.Error);
  }

  @Override
  public String toString() {
    return fCode + (fEnabled ? " (enabled)" : " (disabled)");
  }
}
