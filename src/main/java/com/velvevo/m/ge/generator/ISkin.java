package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

/** A skin: the resources a generator puts around its pages. */
public interface ISkin {

  /**
   * Its key in the map given to setMapSkins.
   */
  String getCode();

  /** Who provides it (e.g. the skin pack). */
  String getOwner();

  String getTitle();

  /** Its icon, null if none. */
  ISrcNode getIcon();

  /** Its content (a file or a folder), null if none. */
  ISrcNode getSkinSrc();
}
