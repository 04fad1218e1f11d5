package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.WspType;

/**
 * Handle of one workspace: it loads the workspace ({@link IHWorkspace}) on demand.
 */
public interface IWspHandler {

  /** Updates a workspace to another workspace type. */
  interface IWspTypeUpdater {
    WspType getNewWspType();

    IWspHandler getWspHandler();

    boolean isMigrationNeeeded() throws Exception;

    ILogMsg getPreconditionsForMigration() throws Exception;

    void migrateAndSwitchToNewWspType(IUser pMigrationUser, boolean pSynch) throws Exception;

    /** Records the new type without migrating the items. */
    void switchToNewWspType() throws Exception;
  }

  String getCode();

  IRepository getRepository();

  IWspDefinition getWspDefinition();

  WspType getWspType();

  /** The workspace, loaded if needed. */
  IHWorkspace getWsp();

  /** The workspace, loaded if needed, once a migration of its type is over (workspaces here are not migrated). */
  default IHWorkspace getWspWaitMigr() {
    return getWsp();
  }

  /** The workspace if it is loaded, else null. */
  IHWorkspace getWspIfAvailable();

  /** 0: not loaded, 1: loaded, -1: load failed. */
  int getStatus();
}
