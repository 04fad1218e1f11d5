package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.base.SrcNodeCanonXml;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;

public class AntResourceSrcNodeCanonXml extends AntResourceSrcNode {
  protected ECanonizerMode fMode;
  protected boolean fNsPreserved = false;

  public AntResourceSrcNodeCanonXml() {}
  
  public AntResourceSrcNodeCanonXml(String pRootPath, ECanonizerMode pMode, boolean pNsPreserved) throws Exception {
    fMode = pMode;
    fNsPreserved = pNsPreserved;
    initSrcNode(FsMiniFactory.newNodeFromPath(pRootPath, true));
  }
  
  @Override
  public ISrcNode getSrcNode() {
    // A new wrapper is built on every call from the current mode and namespace flag, so the
    // setters affect all later calls.
    return new SrcNodeCanonXml(super.getSrcNode(), fMode, fNsPreserved);
  }

  public ECanonizerMode getMode() {
    return fMode;
  }

  public void setNsPreserved(String pNsPreserved) {
    fNsPreserved = Options.isTrue(pNsPreserved);
  }

  public void setMode(String pMode) {
    // The value must match an ECanonizerMode constant name exactly; otherwise valueOf throws
    // IllegalArgumentException.
    fMode = ECanonizerMode.valueOf(pMode);
  }

  @Override
  public boolean isDirectory() {
    // The directory state is read from the node on each call, because it may be asked before the
    // node given by fromId is resolved.
    return getSrcNode().getContentStatus() == 2;
  }
}
