package eu.velvevo.wsp.service;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Base of the services working on the workspaces of a repository: the service
 * fCodeServiceRepos ("repos" by default, an {@link IRepositoryHandler}) of the universe.
 */
public abstract class SvcWspBase extends SvcBase {

  /**
   * Replaced by the loader's repository element. An element without svcCode sets null.
   */
  protected String fCodeServiceRepos = "repos";

  public void setCodeServiceRepos(String pCode) {
    fCodeServiceRepos = pCode;
  }

  /** @param pDialog the dialog asking (may be null). */
  public IRepository getRepository(IDialog pDialog) {
    // The service under fCodeServiceRepos must be an IRepositoryHandler, else the cast throws.
    return ((IRepositoryHandler) getUniverse().getService(fCodeServiceRepos)).getRepository();
  }
}
