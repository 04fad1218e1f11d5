/*
 * Handles the master workspace of a workspace type. It has no workspace definition and takes its
 * code and type directly. Loading it builds an HWspMaster whose system spaces, overlays and
 * services come from that type.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.io.File;

/** Handle of the master of a workspace type: it holds the item types and the ~param, ~system, ~data spaces. */
public class WspHandlerMaster extends WspHandler {

  public WspHandlerMaster(HRepositoryFs2 pRepository, String pCode, WspType pWspType) {
    super(pRepository, null);
    // The given code replaces the null one taken from the missing definition;
    // WspHandler.xGetMaster passes "~" plus the workspace code.
    fCode = pCode;
    fWspType = pWspType;
  }

  @Override
  protected HWorkspaceFs xLoadWsp() throws Exception {
    // The master is the loaded workspace itself, so getWsp of the base handler caches it and sets
    // the status.
    return xLoadMaster();
  }

  protected HWspMaster xLoadMaster() throws Exception {
    HWspMaster vMaster = new HWspMaster(fRepository, null, this);
    vMaster.fTransfCache = new File(fRepository.fTransfCache, fCode);
    vMaster.wInitMaster(fRepository.fFolderSsOfSs, fWspType.getSystemSpaces(), fWspType.getSsOverlays());
    vMaster.cloneServices(fRepository.fAnchorServices, fWspType.getWspServices(), IWspService.IWspServiceInternal.ECloneAndInitFrom.wspType);
    return vMaster;
  }

  @Override
  public synchronized IHWorkspace getWsp() {
    return super.getWsp();
  }
}
