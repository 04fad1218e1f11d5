package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;

/**
 * Ids and references of the nodes.
 * <p>
 * A node may have a permanent id in its tree, its srcId ({@link IIdAspect}): "id:" followed by the
 * id value. A reference to a node (a refUri) is either its srcId or its URI.
 * </p>
 */
public class SrcFeatureIds {

  /** Start of the srcIds. */
  public static final String SRCID_PREFIX = "id:";

  /**
   * true when pRef is a srcId (and not a URI or a path).
   */
  public static boolean isSrcId(String pRef) {
    // null gives false, so callers can pass a reference that may be missing.
    return pRef != null && pRef.startsWith(SRCID_PREFIX);
  }

  /**
   * The srcId of the id value pIdValue: "abc" gives "id:abc".
   */
  public static String buildSrcIdFromIdValue(String pIdValue) {
    return SRCID_PREFIX.concat(pIdValue);
  }

  /**
   * The id value of the srcId pSrcId: "id:abc" gives "abc".
   */
  public static String extractIdValueFromSrcId(String pSrcId) {
    // The prefix is not checked: the first three characters are dropped whatever they are.
    return pSrcId.substring(SRCID_PREFIX.length());
  }

  /**
   * The srcId of pNode, null when it has none (or its tree has no ids).
   */
  public static String getSrcId(ISrcNode pNode) {
    IIdAspect vIds = pNode.getAspect(IIdAspect.TYPE);
    // false: reading the id never gives the node one. Only getOrCreateSrcId may change the tree.
    return vIds != null ? vIds.getSrcId(false) : null;
  }

  /**
   * The srcId of pNode, given to it if it had none; null when its tree has no ids.
   */
  public static String getOrCreateSrcId(ISrcNode pNode) {
    IIdAspect vIds = pNode.getAspect(IIdAspect.TYPE);
    return vIds != null ? vIds.getSrcId(true) : null;
  }

  /**
   * The reference of pNode: its srcId if it has one, its URI otherwise.
   */
  public static String getRefUri(ISrcNode pNode) {
    String vSrcId = getSrcId(pNode);
    return vSrcId != null ? vSrcId : pNode.getSrcUri();
  }

  /**
   * The node of the tree of pFrom whose srcId is pSrcId, null when there is none.
   */
  public static ISrcNode findNodeById(ISrcNode pFrom, String pSrcId) {
    IIdAspect vIds = pFrom.getAspect(IIdAspect.TYPE);
    return vIds != null ? vIds.findNodeById(pSrcId) : null;
  }

  /**
   * The URI of the node of the tree of pFrom whose srcId is pSrcId, null when there is none.
   */
  public static String findUriById(ISrcNode pFrom, String pSrcId) {
    IIdAspect vIds = pFrom.getAspect(IIdAspect.TYPE);
    return vIds != null ? vIds.findUriById(pSrcId) : null;
  }

  /**
   * The node of the tree of pFrom referenced by pRefUri (a srcId or a URI), null when it does not
   * exist.
   */
  public static ISrcNode findNodeByRefUri(ISrcNode pFrom, String pRefUri) {
    // An unknown srcId gives null. A URI always gives a node, so its existence is checked by
    // status (-1: missing).
    if (isSrcId(pRefUri)) return findNodeById(pFrom, pRefUri);
    ISrcNode vNode = pFrom.findNodeByUri(pRefUri);
    return vNode.getContentStatus() != -1 ? vNode : null;
  }
}
