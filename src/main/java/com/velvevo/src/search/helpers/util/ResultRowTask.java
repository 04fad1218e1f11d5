package com.velvevo.src.search.helpers.util;

import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.search.ISearchContext;

/** A row holding a task: its node and its act. */
public class ResultRowTask extends ResultRowSrcNode {

  public ResultRowTask(ISrcTask pTask, ISearchContext.ISearchContextInternal pContext) {
    super(pTask, pContext);
  }

  @Override
  public IAct getAct() {
    // The cast holds because the only constructor stores an ISrcTask. The task is its own act.
    return (ISrcTask) fNode;
  }
}
