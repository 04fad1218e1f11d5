package com.velvevo.src;

/**
 * A node of a source tree: a file or a folder of some storage, known by its URI in its tree.
 * <p>
 * Minimal form: the members the universe loading and the user stores need. The full source-node API
 * (content status, streams, children, aspects...) extends this interface.
 * </p>
 */
public interface ISrcNode extends ISrcContent {

  /** Kind of object the permissions on source nodes apply on. */
  String PERM_APPLY_ON = "node";

  /**
   * URI of the node in its tree: "" for the root, else "/" followed by the names of the folders
   * and of the node, separated by "/" (e.g. "/config/universe.xml").
   */
  String getSrcUri();

  /**
   * The content at pUri, a URI of the tree of this node (see {@link #getSrcUri()}); it may not
   * exist (status -1).
   */
  ISrcContent findContentByUri(String pUri);

}
