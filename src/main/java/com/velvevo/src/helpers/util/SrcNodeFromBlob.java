/*
 * Presents one IBlob as a read-only file node at the root. Its size, type and stream come straight
 * from the blob, and the writing methods inherited from SrcNodeBase throw.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.stream.bytes.IBlob;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file, root of its tree (URI ""), whose content is a blob (its length and type are those of the
 * blob, its date unknown).
 */
public class SrcNodeFromBlob extends SrcNodeBase {

  protected final IBlob fBlob;

  public SrcNodeFromBlob(IBlob pBlob) {
    fBlob = pBlob;
  }

  @Override
  public String getSrcUri() {
    return "";
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public long getContentSize() {
    return fBlob.getLength();
  }

  @Override
  public long getLastModif() {
    return -1;
  }

  @Override
  public String getContentType() {
    return fBlob.getContentType();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // The blob is asked for an unbuffered stream, and a BufferedInputStream is added only when
    // pEnsureBuffered is true.
    InputStream vIn = fBlob.getInputStream(false);
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Only "" matches; "/x" or any other URI gives a SrcNodeNull, because the node has no children
    // (listChildrenNames returns the given list unchanged, or a new empty one).
    return pUri.isEmpty() ? this : new SrcNodeNull(pUri);
  }
}
