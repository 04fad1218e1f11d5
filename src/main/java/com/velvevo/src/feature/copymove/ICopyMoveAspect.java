package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes that copy or move another node onto themselves their own way (in their
 * storage), used by {@link SrcFeatureCopyMove}.
 */
public interface ICopyMoveAspect {

  /**
   * Looked up on the target node only, never on the source, so a storage handles every copy or
   * move onto its own nodes whatever tree the source comes from.
   */
  ISrcAspectDef<ICopyMoveAspect> TYPE = new SrcAspectDef<>("copyMove", false);

  /**
   * Copies pFrom (a file or a folder with its whole tree) onto this node.
   *
   * @param pIfTargetExist what to do when this node exists.
   * @param pOptions options of the storage.
   */
  void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

  /**
   * Moves pFrom (a file or a folder with its whole tree) onto this node: pFrom no longer exists
   * afterwards.
   *
   * @param pIfTargetExist what to do when this node exists.
   * @param pOptions options of the storage.
   */
  void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;
}
