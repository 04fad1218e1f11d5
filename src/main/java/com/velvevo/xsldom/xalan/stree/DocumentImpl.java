package com.velvevo.xsldom.xalan.stree;

/**
 * The DOM document the tree builders fill (a Xerces document).
 */
public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl {

  /** True while the caller builds the tree. */
  protected boolean fBuildingDocument = false;

  public DocumentImpl() {
    super();
  }

  /**
   * Marks the time the caller builds the tree, to be switched off before the document is read. A
   * Xerces document is complete at every step: the mark changes nothing in its behaviour.
   */
  public void setBuildingDocument(boolean pBuilding) {
    // Only stored here. Nothing in this class reads the flag or resets it.
    fBuildingDocument = pBuilding;
  }

}
