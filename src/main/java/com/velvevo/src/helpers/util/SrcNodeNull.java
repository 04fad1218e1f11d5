/*
 * Stands for a missing node at any URI: status, size and date are -1, type is null, reading throws
 * FileNotFoundException and listing adds nothing; lookups give more such nodes, so the whole tree
 * is empty.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * A node that does not exist (status -1), in a tree where nothing exists.
 */
public class SrcNodeNull extends SrcNodeBase {

  protected final String fUri;

  /**
   * The root ("") of an empty tree.
   */
  public SrcNodeNull() {
    this("");
  }

  public SrcNodeNull(String pUri) {
    fUri = pUri;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public int getContentStatus() {
    return -1;
  }

  @Override
  public long getContentSize() {
    return -1;
  }

  @Override
  public long getLastModif() {
    return -1;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    throw new FileNotFoundException("Source '" + fUri + "' does not exist.");
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // Adds no names; the caller's list comes back as is, or a new empty list when it is null.
    return pListToAppend != null ? pListToAppend : new java.util.ArrayList<>();
  }

  /**
   * Nothing to remove.
   */
  @Override
  public boolean removeSrc() {
    return false;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Any other URI gives a fresh missing node carrying that URI, so lookups never return null.
    return pUri.equals(fUri) ? this : new SrcNodeNull(pUri);
  }
}
