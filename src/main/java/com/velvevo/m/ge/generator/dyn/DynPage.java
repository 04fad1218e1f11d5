package com.velvevo.m.ge.generator.dyn;

import com.velvevo.m.ge.generator.IPage;
import com.velvevo.src.ISrcNode;

/** A page of a dynamic generation, known by its destination URI. */
public class DynPage implements IPage {

  protected String fDestUri;

  /**
   * pDestUri is kept as given, null included, and getDestUri returns it unchanged.
   */
  public DynPage(String pDestUri) {
    fDestUri = pDestUri;
  }

  @Override
  public String getDestUri() {
    return fDestUri;
  }

  /** The node computed for the page (nothing reads it back). */
  public void setDestFile(ISrcNode pDestFile) {
  }
}
