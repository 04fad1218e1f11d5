package com.velvevo.src.act;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the acts that can be scheduled (made pending at a date).
 */
public interface IActSchedulable {

  /**
   * false: scheduling gives no access to the content, so a node that changes the content it wraps
   * may still hand it out.
   */
  ISrcAspectDef<IActSchedulable> TYPE = new SrcAspectDef<>("actSchedulable", false);

  /**
   * The date it is scheduled at, -1 when none.
   */
  long getScheduledDt();

  boolean isScheduled();

  /**
   * Schedules the act at pDt.
   *
   * @param pPutInScheduler true: the scheduler of the storage is told.
   */
  void setScheduled(long pDt, boolean pPutInScheduler);
}
