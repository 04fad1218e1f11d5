package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcNodeNull;

import java.util.List;

/**
 * A node of a source tree: a file or a folder of some storage, known by its URI in its tree.
 * <p>
 * A node is a light object: finding a node does not check that it exists (see
 * {@link #getContentStatus()}) and two nodes may stand for the same place of the tree. The static
 * helpers <code>SrcFeatureXxx</code> give the features of the nodes through their aspects
 * ({@link #getAspect(ISrcAspectDef)}).
 * </p>
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  /** Aspect of a node or of a content giving the node itself. */
  ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<>("srcNode", true);

  /** A node that does not exist (status -1) and has no tree: URI "". */
  ISrcNode NULL = new SrcNodeNull();

  /** Kind of object the permissions on source nodes apply on. */
  String PERM_APPLY_ON = "node";

  /**
   * URI of the node in its tree: "" for the root, else "/" followed by the names of the folders
   * and of the node, separated by "/" (e.g. "/config/universe.xml").
   */
  String getSrcUri();

  /**
   * Name of the node: the last segment of its URI (for a root, the name of what the tree stands
   * for, e.g. its folder, or "").
   */
  String getContentName();

  /**
   * The most recent last change of this content and of all the contents below it (for a file, its
   * own last change); -1 when it does not exist.
   */
  long getTreeLastModif();

  /**
   * The content at pUri, a URI of the tree of this node (see {@link #getSrcUri()}); it may not
   * exist (status -1).
   */
  ISrcContent findContentByUri(String pUri);

  /**
   * The child pName of this node; it may not exist (status -1).
   */
  ISrcNode findNodeChild(String pName);

  /**
   * Adds to pListToAppend (a new list if null) the children of this folder, in the order of
   * {@link #listChildrenNames(List, int)}. Nothing is added if this node is not a folder.
   */
  List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend);

}
