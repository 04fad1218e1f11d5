package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.LinkNameFilter;

/** A request of the links of an item ({@link IHWorkspace#hGetItemDefVersNet(String, IHReqItNetBase)}). */
public interface IHReqItNetBase {

  /**
   * @param pDir 1: the links from the item to the items it refers to; -1: the links from the items
   *          referring to it.
   * @param pFilter the link names kept (null: all).
   */
  void setFilters(int pDir, LinkNameFilter pFilter);

  int getDir();

  LinkNameFilter getFilter();

  /** The plain request. */
  class HReqItNet implements IHReqItNetBase {
    /**
     * By default the request asks for outgoing links, with every link name kept.
     */
    protected int fDir = 1;
    protected LinkNameFilter fFilter;

    @Override
    public void setFilters(int pDir, LinkNameFilter pFilter) {
      // Any value is stored; HWorkspaceFs reads dir >= 0 as outgoing and a negative dir as
      // incoming.
      fDir = pDir;
      fFilter = pFilter;
    }

    @Override
    public int getDir() {
      return fDir;
    }

    @Override
    public LinkNameFilter getFilter() {
      return fFilter;
    }
  }
}
