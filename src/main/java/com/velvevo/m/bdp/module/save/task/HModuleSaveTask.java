package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.save.HModuleSave;

import eu.velvevo.wsp.lifecycle.ILifeCycle;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/** The save module of the tasks: a save module with the life cycle of the tasks (its states and transitions). */
public class HModuleSaveTask extends HModuleSave {

  protected final LifeCycleBase fLifeCycle = new LifeCycleBase() {
  };
  protected boolean fDropHistory;

  public HModuleSaveTask(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public ILifeCycle getLifeCycle() {
    return fLifeCycle;
  }

  /** True: the history of the tasks is always dropped. */
  public void setDropHistory(boolean pDropHistory) {
    fDropHistory = pDropHistory;
  }

  public boolean isDropHistory() {
    return fDropHistory;
  }
}
