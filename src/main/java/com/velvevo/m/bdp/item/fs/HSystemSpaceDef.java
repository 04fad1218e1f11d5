package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

/**
 * A system space of a workspace type: a folder (of a pack) mounted at /space in the workspaces.
 * Spaces ~param/, ~system/ and ~data/ are held by the master, the others by each workspace.
 */
public class HSystemSpaceDef {

  protected String fSpace;
  protected ISrcNode fSource;
  protected boolean fReadOnly;
  protected boolean fOverwriteMode;

  /**
   * pSpace is stored as given, without checks: no leading slash, and "" for the root.
   */
  public HSystemSpaceDef(String pSpace, ISrcNode pSource, boolean pReadOnly, boolean pOverwriteMode) {
    fSpace = pSpace;
    fSource = pSource;
    fReadOnly = pReadOnly;
    fOverwriteMode = pOverwriteMode;
  }

  /** Path of the space without leading slash ("~param/demo"), "" for the root. */
  public String getSpace() {
    return fSpace;
  }

  public ISrcNode getSource() {
    return fSource;
  }

  public boolean isReadOnly() {
    return fReadOnly;
  }

  /** The space hides what the workspace has under it (else it is overlaid). */
  public boolean isOverwriteMode() {
    return fOverwriteMode;
  }
}
