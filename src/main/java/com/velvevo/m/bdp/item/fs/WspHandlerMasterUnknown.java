package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.repos.wsptype.WspType;

/** Master of the workspaces whose type is not found: no item type but the one of the item types. */
public class WspHandlerMasterUnknown extends WspHandlerMaster {

  public WspHandlerMasterUnknown(HRepositoryFs2 pRepository, String pCode) {
    // Built with a new WspType, since no type was found for these workspaces.
    super(pRepository, pCode, new WspType());
  }
}
