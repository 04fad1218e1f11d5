package eu.velvevo.core.executor;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.core.universe.IUniverse;

/**
 * Job run in the universe given by the executor's environment (key IJob.ENVKEY_ScUniverse): in a
 * thread session of that universe, with the user the try runs on behalf of as thread user.
 */
public abstract class JobUniverse extends JobBasic {

  public IUniverse getUniverse() {
    return fEnvironment != null ? (IUniverse) fEnvironment.get(ENVKEY_ScUniverse) : null;
  }

  @Override
  public JobResult call() throws Exception {
    IUniverse vUniverse = getUniverse();
    // With no session or no account on behalf of, vUser stays null and the try runs with no thread
    // user.
    String vAccount = fJobSession != null ? fJobSession.getOnBehalfOfUserAccount() : null;
    IUser vUser = vAccount != null ? vUniverse.getUser(vAccount) : null;
    if (vUser == null && vAccount != null) {
      // A job created by the anonymous user of the front doors, as AuthConnectorAnonymous finds it.
      IUser vAnonym = vUniverse.getUserMgr().getAnonymousUser();
      if (vAnonym == null)
        vAnonym = new UserMgrAnonymous("anonymous", false, vUniverse.getUniverseCode());
      // Only the anonymous account is mapped; any other account the universe does not know leaves
      // the thread user null.
      if (vAccount.equals(vAnonym.getAccount()))
        vUser = vAnonym;
    }
    // Restored in finally, after the thread session started, so the thread keeps no user of this
    // job even when executeJob throws.
    IUser vPrevUser = ThreadUser.getUser();
    vUniverse.startThreadSession();
    try {
      ThreadUser.setUser(vUser);
      return executeJob();
    } finally {
      ThreadUser.setUser(vPrevUser);
      vUniverse.endThreadSession();
    }
  }

  protected abstract JobResult executeJob() throws Exception;
}
