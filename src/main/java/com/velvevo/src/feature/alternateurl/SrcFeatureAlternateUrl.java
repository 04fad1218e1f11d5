package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

/**
 * Other ways to reach the content of a source node than its streams.
 * <p>
 * Minimal form: the local file path of the nodes stored on the disk.
 * </p>
 */
public class SrcFeatureAlternateUrl {

  /** Path of the local file holding pContent, null when it is not a file of the disk. */
  public static String getFilePath(ISrcContent pContent) {
    if (pContent instanceof FsMiniSrcNode) return ((FsMiniSrcNode) pContent).getFile().getPath();
    return null;
  }
}
