package com.velvevo.m.ge.generator.dyn;

import com.velvevo.m.ge.generator.IPage;
import com.velvevo.src.ISrcNode;

/** A page of a dynamic generation: its content is the node given once computed. */
public class DynPage implements IPage {

  protected String fDestUri;
  protected ISrcNode fDestFile;

  public DynPage(String pDestUri) {
    fDestUri = pDestUri;
  }

  @Override
  public String getDestUri() {
    return fDestUri;
  }

  public void setDestFile(ISrcNode pDestFile) {
    fDestFile = pDestFile;
  }
}
