package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.rights.IRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A front end (see {@link SrcNodeFrontEnd}) allowing only some rights on the nodes of its server
 * (and on the nodes found from it): 3 (read and browse) for a read-only tree. Its
 * {@link IRightsAspect} gives these rights (within the rights of the node of the server).
 */
public class SrcNodeFrontEndRestrictRights extends SrcNodeFrontEnd implements IRightsAspect {

  /**
   * Bit mask of RIGHT_ constants; a right counts as allowed only when all of its bits are set
   * here.
   */
  protected final int fAllowedRights;

  /**
   * @param pAllowedRights a combination of the RIGHT_ constants of {@link SrcFeatureRights}.
   */
  public SrcNodeFrontEndRestrictRights(ISrcServer pServer, String pUri, int pAllowedRights) {
    super(pServer, pUri);
    fAllowedRights = pAllowedRights;
  }

  @Override
  protected ISrcNode xNewFrontEnd(String pUri) {
    // Nodes reached from this one get the same mask, so moving through the tree never widens the
    // rights.
    return new SrcNodeFrontEndRestrictRights(fServer, pUri, fAllowedRights);
  }

  /**
   * Gives {@link IRightsAspect}; no {@link ICopyMoveAspect} without the right to write.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // This node answers the rights aspect itself, so any rights aspect of the node below stays
    // hidden.
    if (pDefinition == IRightsAspect.TYPE) return (T) this;
    // Without the right to write, copy and move are hidden at once instead of failing later.
    if (pDefinition == ICopyMoveAspect.TYPE && !xIsAllowed(SrcFeatureRights.RIGHT_WRITE)) return null;
    return super.getAspect(pDefinition);
  }

  @Override
  public int getAllowedRights() {
    ISrcNode vSub = xGetSubNode();
    IRightsAspect vSubRights = vSub != null ? vSub.getAspect(IRightsAspect.TYPE) : null;
    // A right must be allowed both here and below; with no rights aspect below, this mask alone
    // counts.
    return vSubRights != null ? vSubRights.getAllowedRights() & fAllowedRights : fAllowedRights;
  }

  protected boolean xIsAllowed(int pRight) {
    return (fAllowedRights & pRight) == pRight;
  }

  protected void xCheck(int pRight) {
    if (!xIsAllowed(pRight)) throw new ScException("Right " + pRight + " not allowed on source '" + fUri + "'.");
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    xCheck(SrcFeatureRights.RIGHT_READ);
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    xCheck(SrcFeatureRights.RIGHT_BROWSE);
    return super.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    xCheck(SrcFeatureRights.RIGHT_WRITE);
    return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public void createAsFile() throws Exception {
    xCheck(SrcFeatureRights.RIGHT_WRITE);
    super.createAsFile();
  }

  @Override
  public void createAsFolder() throws Exception {
    xCheck(SrcFeatureRights.RIGHT_WRITE);
    super.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    xCheck(SrcFeatureRights.RIGHT_WRITE);
    return super.removeSrc();
  }
}
