package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.save.HModuleSave;

import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/** The save module of the tasks: a save module with the life cycle of the tasks (its states and transitions). */
public class HModuleSaveTask extends HModuleSave {

  protected final LifeCycleBase fLifeCycle = new LifeCycleBase() {
  };

  public HModuleSaveTask(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public ILifeCycle getLifeCycle() {
    return fLifeCycle;
  }

  /** dropHistory="always": these workspaces keep no history of the tasks. */
  public void setDropHistory(boolean pDropHistory) {
  }
}
