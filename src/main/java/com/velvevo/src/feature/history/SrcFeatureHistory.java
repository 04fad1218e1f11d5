package com.velvevo.src.feature.history;

/**
 * The history of the nodes: the former states of the contents of a tree, kept by its storage
 * (see {@link IRestorableNodeAspect}).
 */
public class SrcFeatureHistory {

  /** Field of the nodes: true when the node is in the trash (Boolean). */
  public static final String DATAKEY_SRCTRASHED = "srcTrashed";

  /** Field of the nodes of the history: URI of the live node they are a former state of (String). */
  public static final String DATAKEY_LIVEURI = "srcLiveUri";
}
