package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.provider.IWspDefinition;

/** Handle of a workspace sharing the master of its workspace type with the others of this type. */
public class WspHandlerSlave extends WspHandler {

  protected WspHandler fWspMaster;

  public WspHandlerSlave(HRepositoryFs2 pRepository, IWspDefinition pWspDef) {
    super(pRepository, pWspDef);
  }

  @Override
  protected HWspMaster xGetMaster() throws Exception {
    // The repository gives the master by type, so every slave of one type shares it. fWspType is
    // already set by WspHandler.xLoadWsp before this call.
    WspHandlerMaster vMaster = fRepository.xGetWspMaster(fWspType);
    fWspMaster = vMaster;
    // Loading a slave loads its master first if it is not loaded yet.
    return (HWspMaster) vMaster.getWsp();
  }

  @Override
  protected HWorkspaceFs xLoadWsp() throws Exception {
    HWorkspaceFs vWsp = super.xLoadWsp();
    ((HWspSlave) vWsp).cloneServicesFromMaster(fRepository.fAnchorServices);
    return vWsp;
  }
}
