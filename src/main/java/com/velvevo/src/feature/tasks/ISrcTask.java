package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * A task: a node that is an act, with a deadline and a completion. Also the aspect of the nodes that
 * are tasks.
 */
public interface ISrcTask extends ISrcNode, IAct {

  ISrcAspectDef<ISrcTask> TYPE = new SrcAspectDef<>("task", false);

  /**
   * Date the task is due, -1 when none.
   */
  long getDeadline();

  /**
   * Pass -1 to remove the deadline, since getDeadline returns -1 when there is none.
   */
  void setDeadline(long pDt);

  /**
   * Date the task was completed, -1 when it is not.
   */
  long getCompletedDt();

  /**
   * -1 means the task is not completed, matching getCompletedDt.
   */
  void setCompletedDt(long pDt);

  /**
   * Account of the user who completed the task, null when it is not.
   */
  String getCompletedBy();

  void setCompletedBy(String pBy);
}
