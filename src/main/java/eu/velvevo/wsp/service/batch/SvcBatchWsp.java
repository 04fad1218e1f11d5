package eu.velvevo.wsp.service.batch;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Batch service whose tasks work on the workspaces of a repository: the service codeServiceRepos
 * ("repos" by default, an {@link IRepositoryHandler}) of the universe.
 */
public class SvcBatchWsp extends SvcBatch {

  /**
   * Replaced by the loader only when codeServiceRepos is present.
   */
  protected String fCodeServiceRepos = "repos";

  public void setCodeServiceRepos(String pCode) {
    fCodeServiceRepos = pCode;
  }

  public IRepository getRepository(IDialog pDialog) {
    // The service under fCodeServiceRepos must be an IRepositoryHandler, else the cast throws.
    return ((IRepositoryHandler) getUniverse().getService(fCodeServiceRepos)).getRepository();
  }

  @Override
  public BatchContext createBatchContext() {
    // Tasks rely on this type: BatchWspTaskBase casts the context it gets.
    return new BatchWspContext();
  }
}
