package com.velvevo.m.bdp.item;

/** A transaction on the items of a workspace: the items saved in it are committed together. */
public interface IHTransaction {

  /**
   * HWorkspaceFs rolls back when this throws, then rethrows.
   */
  void hCommit() throws Exception;

  void hRollback() throws Exception;
}
