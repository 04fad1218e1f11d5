package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;

/** Base of the batch tasks working on a workspace (in a {@link BatchWspContext}). */
public abstract class BatchWspTaskBase extends TaskBase {

  /** pWspCode null: the workspace of the enclosing task (see BatchWspContext#findWspHandler). */
  public IWspHandler findWspHandler(String pWspCode, BatchContext pContext) {
    // pContext must come from SvcBatchWsp#createBatchContext, else the cast throws.
    return ((BatchWspContext) pContext).findWspHandler(pWspCode);
  }

  public IRepository getRepository(BatchContext pContext) {
    return ((BatchWspContext) pContext).getRepository();
  }
}
