/*
 * Runs as a task that switches a workspace to a new type and, for a full migration, revalidates
 * its items. The new type is saved through the handler, which unloads the workspace, so the
 * following getWsp reloads it with the new type before the items are listed. At the end the
 * handler is told whether the migration ended or failed, which lets another migration start.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves a workspace to the workspace type of a {@link WspTypeUpdater}: records the new type, then
 * (full migration) computes again every item of the workspace with the item types of the new type.
 */
public class WspMigrator implements Runnable {

  protected WspTypeUpdater fUpdater;
  protected boolean fFull;
  protected IUser fUser;

  public WspMigrator(WspTypeUpdater pUpdater, boolean pFull, IUser pUser) {
    fUpdater = pUpdater;
    fFull = pFull;
    fUser = pUser;
  }

  /** Only a full migration touches the items. */
  public boolean isMigrationNeeded() {
    return fFull;
  }

  /** What prevents the migration, null if nothing. */
  public ILogMsg checkPreconditions() {
    return null;
  }

  @Override
  public void run() {
    WspHandler vHandler = fUpdater.fWspHandler;
    IUser vPrevUser = ThreadUser.getUser();
    // The work runs as the given user when one is set; the finally block restores the thread's
    // previous user.
    if (fUser != null) ThreadUser.setUser(fUser);
    try {
      vHandler.xSaveWspType(fUpdater.getNewWspType());
      if (fFull) {
        HWorkspaceFs vWsp = (HWorkspaceFs) vHandler.getWsp();
        List<String> vItems = new ArrayList<>();
        vWsp.xListItems(vWsp.hGetFolderSource(), vItems);
        for (String vUri : vItems) {
          XItemCache vCache = vWsp.xGetOrCreateItemCache(vUri, false);
          IItem vItem = vCache.getItem();
          // Items without an item or item type are left unchanged, and so are items whose type has
          // no save module.
          if (vItem == null || vItem.getItemType() == null || vItem.getItemType().getModuleSave() == null) continue;
          ISrcNode vSub = vCache.getSource().getSubSrcNode();
          IHTransaction vTrans = vWsp.hTransactionOpen();
          // Each item gets its own transaction, so a failing item is rolled back and logged and
          // the loop goes on. A source whose content status is not 1 is validated with no stream.
          try (InputStream vIn = vSub.getContentStatus() == 1 ? vSub.newInputStream(false) : null) {
            vItem.getItemType().getModuleSave().hValidateItem(vCache.getItemDef(), vIn != null ? new HStreamHandler(vIn) : null, -1, vTrans);
            vWsp.hTransactionCommit(vTrans);
          } catch (Exception e) {
            vWsp.hTransactionRollback(vTrans);
            LogMgr.publishException(e, "Migrating item '%s' failed.", vUri);
          }
        }
      }
      vHandler.xMigrationEnded();
    } catch (Exception e) {
      vHandler.xMigrationFailed();
      LogMgr.publishException(e, "Migrating workspace '%s' failed.", vHandler.getCode());
    } finally {
      ThreadUser.setUser(vPrevUser);
    }
  }
}
