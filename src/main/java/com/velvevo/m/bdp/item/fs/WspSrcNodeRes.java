package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

import java.io.InputStream;

/** A resource of an item (a node below an item), possibly mutated when read. */
public class WspSrcNodeRes extends WspSrcNode {

  protected String fUriRes;
  protected XItemCacheData fDatas;
  protected WspSrcNodeMutation fMutation;

  public WspSrcNodeRes(String pUriRes, ISrcNode pSubSource, XItemCacheData pDatas) {
    super(pDatas.getItemCache().getWsp(), pSubSource);
    fUriRes = pUriRes;
    fDatas = pDatas;
  }

  /** Uri of the resource in its item ("/f/x"). */
  public String xGetUriRes() {
    return fUriRes;
  }

  public void injectMutation(WspSrcNodeMutation pMutation) {
    // Once a mutation is injected, reads give the mutated content; everything else still comes
    // from the sub node.
    fMutation = pMutation;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fMutation != null ? fMutation.newInputStream(pEnsureBuffered) : super.newInputStream(pEnsureBuffered);
  }
}
