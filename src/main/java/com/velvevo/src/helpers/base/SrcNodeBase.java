package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the source nodes: what derives from the URI, the status and the list of children. The
 * writing methods refuse by default (a read-only node).
 */
public abstract class SrcNodeBase implements ISrcNode {

  /**
   * Gives the node itself for {@link ISrcNode#TYPE}, no other aspect.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Subclasses add their own aspects and call this for the rest.
    return pDefinition == ISrcNode.TYPE ? (T) this : null;
  }

  @Override
  public String getContentName() {
    // The root "" gives the name "".
    return SrcFeatureUris.extractLeafNameFromUri(getSrcUri());
  }

  /**
   * The type the default MimeMgr gives to the extension of the name of a file, null for a folder.
   */
  @Override
  public String getContentType() {
    return getContentStatus() == 1 ? MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(getContentName()) : null;
  }

  @Override
  public long getTreeLastModif() {
    int vStatus = getContentStatus();
    // A missing node gives -1 without listing any children.
    if (vStatus == -1) return -1;
    long vResult = getLastModif();
    if (vStatus == 2) {
      for (ISrcNode vChild : listChildrenNodes(null)) {
        // A child's -1 loses to any real date, and an unknown date of this folder is replaced by
        // its children's dates.
        vResult = Math.max(vResult, vChild.getTreeLastModif());
      }
    }
    return vResult;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return findNodeByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    // Under the root "", this gives "/" + pName.
    return findNodeByUri(getSrcUri() + "/" + pName);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    for (String vName : listChildrenNames(null, 0)) {
      pListToAppend.add(findNodeChild(vName));
    }
    return pListToAppend;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    throw xReadOnly();
  }

  @Override
  public void createAsFile() throws Exception {
    throw xReadOnly();
  }

  @Override
  public void createAsFolder() throws Exception {
    throw xReadOnly();
  }

  @Override
  public boolean removeSrc() throws Exception {
    throw xReadOnly();
  }

  protected ScException xReadOnly() {
    // Returned, not thrown, so callers write "throw xReadOnly()" and the compiler sees that the
    // method ends there.
    return new ScException("Source '" + getSrcUri() + "' is read only.");
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getSrcUri();
  }
}
