/*
 * An item known only by its workspace, its uri and an optional id. Its node is given later through
 * setSrcNode. Its type is looked up again on each call rather than stored.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;

import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

public class ItemDef implements IItemDef {

  protected IHWorkspace fWsp;
  protected String fSrcUri;
  protected String fSrcId;
  protected IWspSrc fSrcNode;

  public ItemDef(IHWorkspace pWsp, String pSrcUri, String pSrcId) {
    fWsp = pWsp;
    fSrcUri = pSrcUri;
    fSrcId = pSrcId;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String getSrcUri() {
    return fSrcUri;
  }

  @Override
  public String getSrcId() {
    return fSrcId;
  }

  @Override
  public IItemType getItemType() {
    // Not cached: each call asks HTreatIdentif.findItemTypeAndMutate for the type of this uri in
    // the workspace.
    return HTreatIdentif.findItemTypeAndMutate(fWsp, fSrcUri, null, null);
  }

  @Override
  public IWspSrc getSrcNode() {
    return fSrcNode;
  }

  public void setSrcNode(IWspSrc pSrcNode) {
    fSrcNode = pSrcNode;
  }

  @Override
  public String toString() {
    // The uri alone, with the id and the workspace left out.
    return fSrcUri;
  }
}
