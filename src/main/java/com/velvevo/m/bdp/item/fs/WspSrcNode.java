package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.impl.SearchExecutorGeneric;

import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.InputStream;

/**
 * Base of the nodes of a {@link HWorkspaceFs}: a node of its sources (the sub node, at the same
 * uri) seen through the workspace, whose nodes found from it are those of the workspace. A move
 * onto it renames the references to the moved node in the items. Its searches run on the executors
 * of the workspace.
 */
public abstract class WspSrcNode extends SrcNodeWrapper implements IWspSrc, ICopyMoveAspect {

  protected HWorkspaceFs fWsp;

  public WspSrcNode(HWorkspaceFs pWsp, ISrcNode pSubSource) {
    super(pSubSource);
    fWsp = pWsp;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // The node itself serves both aspects.
    if (pDefinition == WSPSRC_ASPECT_TYPE || pDefinition == ICopyMoveAspect.TYPE) return this;
    if (pDefinition == WORKSPACE_ASPECT_TYPE) return fWsp;
    // A new executor on each request, over the workspace's executors.
    if (pDefinition == ISearchExecutor.TYPE) return new SearchExecutorGeneric(fWsp.fSearchExecutors);
    // Roles are looked up by the uri of this node.
    if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT || pDefinition == SrcFeatureRoles.ROLES_ASPECT) return fWsp.getRoles(getSrcUri());
    // A life cycle is given only for item nodes, and only when the workspace keeps life cycles.
    if (pDefinition == ILifeCycleAspect.TYPE && getWspNodeType() == WspNodeType.item && fWsp.getLifeCycles() != null) return fWsp.getLifeCycles().forItem(this);
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public WspNodeType getWspNodeType() {
    return WspSrcUtil.getWspNodeType(getSrcUri());
  }

  /** Reading needs the permission read.node for the roles of the current user on the node. */
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // The read permission is checked only when the workspace has private data.
    if (fWsp.fPrivateData != null && !fWsp.hasPermission(Node_Perms.read_node, this)) {
      throw new ScSecurityError("Reading '" + getSrcUri() + "' is not allowed.");
    }
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    // Nodes reached through the sub node are mapped back to workspace nodes, so navigation never
    // leaves the workspace.
    return fWsp.findNodeByUri(pSubSource.getSrcUri());
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return fWsp.findNodeByUri(pUri);
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The copy runs on the sub nodes, unwrapping a workspace source, and then the target uri is
    // refreshed.
    SrcFeatureCopyMove.copy(xSub(pFrom), getSubSrcNode(), pIfTargetExist, pOptions);
    fWsp.refreshUri(getSrcUri());
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.move(xSub(pFrom), getSubSrcNode(), pIfTargetExist, pOptions);
    // A move within the same workspace goes through onExternalMove, which renames references. A
    // move from elsewhere only refreshes the target.
    if (pFrom instanceof WspSrcNode && ((WspSrcNode) pFrom).fWsp == fWsp) fWsp.onExternalMove(pFrom.getSrcUri(), getSrcUri());
    else fWsp.refreshUri(getSrcUri());
  }

  protected static ISrcNode xSub(ISrcNode pNode) {
    return pNode instanceof IWspSrc ? ((IWspSrc) pNode).getSubSrcNode() : pNode;
  }
}
