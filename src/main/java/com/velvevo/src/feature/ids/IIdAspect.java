package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of a tree whose nodes can have a permanent id (a srcId, see
 * {@link SrcFeatureIds}), kept when the node is moved or renamed.
 */
public interface IIdAspect {

  /**
   * Without this aspect a tree has no srcIds, and every lookup in SrcFeatureIds returns null
   * instead of throwing.
   */
  ISrcAspectDef<IIdAspect> TYPE = new SrcAspectDef<>("id", false);

  /**
   * The srcId of this node; if it has none, a new one when pCreateIfNone, null otherwise.
   */
  String getSrcId(boolean pCreateIfNone);

  /**
   * Appends to pBuf the srcId pSrcId written as a relative path of a file system (only characters
   * allowed in file names).
   *
   * @param pSplitInFolders true: the path is split into nested folders, so that a folder does not
   *          hold too many entries.
   * @return pBuf.
   */
  StringBuilder appendSrcIdAsSafeFsPath(StringBuilder pBuf, String pSrcId, boolean pSplitInFolders);

  /**
   * The node of the tree of this node whose srcId is pSrcId, null when there is none.
   */
  ISrcNode findNodeById(String pSrcId);

  /**
   * The URI of the node of the tree of this node whose srcId is pSrcId, null when there is none.
   */
  String findUriById(String pSrcId);
}
