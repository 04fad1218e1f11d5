package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;

import com.velvevo.src.fs.basic.FsBasicFactory;

import java.io.File;

/**
 * Handle of a workspace of a {@link HRepositoryFs2}: loads it on demand with the master of its
 * type (its own master: the workspace type is not shared; see {@link WspHandlerSlave}).
 */
public class WspHandler implements IWspHandler {

  protected HRepositoryFs2 fRepository;
  protected IWspDefinition fWspDef;
  protected String fCode;
  protected WspType fWspType;
  protected HWorkspaceFs fWsp;
  /** 0: not loaded, 1: loaded, -1: load failed. */
  protected int fStatus = 0;
  protected long fLastUsedHandler;
  protected long fLastUsedWsp;
  /** The migration running, null if none. */
  protected WspMigrator fMigrator;

  public WspHandler(HRepositoryFs2 pRepository, IWspDefinition pWspDef) {
    fRepository = pRepository;
    fWspDef = pWspDef;
    fCode = pWspDef != null ? pWspDef.getWspCode() : null;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  public String getAliasCode() {
    return fWspDef != null ? fWspDef.getWspAliasCode() : null;
  }

  @Override
  public IRepository getRepository() {
    return fRepository;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDef;
  }

  @Override
  public WspType getWspType() {
    return fWspType;
  }

  @Override
  public int getStatus() {
    return fStatus;
  }

  @Override
  public IHWorkspace getWspIfAvailable() {
    return fWsp;
  }

  @Override
  public synchronized IHWorkspace getWsp() {
    // Loaded once. A failure leaves fWsp null, so the next call tries again; fStatus is -1 until
    // then.
    if (fWsp == null) {
      try {
        fWsp = xLoadWsp();
        fStatus = 1;
        fRepository.ensureGCThreadRunning();
        fRepository.xFireWspHandlerEvent(this, "loaded");
      } catch (Exception e) {
        fStatus = -1;
        throw LogMgr.addMessage(new RuntimeException(e), "Loading workspace '%s' failed.", fCode);
      }
    }
    return fWsp;
  }

  protected HWorkspaceFs xLoadWsp() throws Exception {
    // The type is read from the definition at each load, so after xSaveWspType and unload the new
    // type is used.
    fWspType = fRepository.xLoadWspType(fWspDef);
    HWspMaster vMaster = xGetMaster();
    HWspSlave vWsp = new HWspSlave(fRepository, fWspDef, this);
    File vPrivate = new File(fRepository.fPrivateData, fCode);
    // The result of mkdirs is ignored: a folder that already exists is fine.
    vPrivate.mkdirs();
    vWsp.wInitSlave(vMaster, fWspDef.getSrcRootContent(), FsBasicFactory.newNodeFromCanonicalFile(new File(vPrivate, "gen").getCanonicalFile()), new File(fRepository.fTransfCache, fCode), vPrivate, fWspType.getSystemSpaces());
    return vWsp;
  }

  protected HWspMaster xGetMaster() throws Exception {
    // Each handler builds its own master, coded "~" plus the workspace code (e.g. "~w1"). That
    // code also names the master's transformation cache folder.
    return new WspHandlerMaster(fRepository, "~" + fCode, fWspType).xLoadMaster();
  }

  /** Forgets the workspace (loaded again when asked); returns the number of items it held. */
  public synchronized int unload() {
    // Counted before fWsp is cleared. The event fires only if a workspace was loaded.
    int vResult = fWsp != null ? fWsp.fItemCaches.size() : 0;
    if (fWsp != null) fRepository.xFireWspHandlerEvent(this, "unloaded");
    fWsp = null;
    fStatus = 0;
    return vResult;
  }

  /** Starts the migration of the workspace: false when one is already running. */
  public synchronized boolean xStartMigration(WspMigrator pMigrator) {
    // A second migration is refused, never put in place of the running one.
    if (fMigrator != null) return false;
    fMigrator = pMigrator;
    return true;
  }

  public synchronized void xMigrationEnded() {
    fMigrator = null;
  }

  public synchronized void xMigrationFailed() {
    fMigrator = null;
  }

  /** Records pWspType as the type of the workspace, which is loaded again with it. */
  public void xSaveWspType(WspType pWspType) throws Exception {
    // The meta is written before unloading, so the next getWsp loads with pWspType.
    fWspDef.writeWspMeta(pWspType);
    unload();
  }

  /** The workspace was deleted. */
  public void delete() {
    unload();
  }

  /** The definition of the workspace changed. */
  public void reload(IWspDefinition pWspDef) {
    // The definition is replaced before unloading, so the next load uses it.
    fWspDef = pWspDef;
    unload();
  }
}
