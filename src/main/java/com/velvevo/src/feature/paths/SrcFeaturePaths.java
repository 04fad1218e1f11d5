package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Finds source contents by paths.
 * <p>
 * Minimal form: the members the user stores use. The full source-node API completes it.
 * </p>
 */
public class SrcFeaturePaths {

  /**
   * The content at pPath: a URI of the tree if it starts with '/', else a path relative to pFrom if
   * it is a folder or the root of its tree, relative to the folder of pFrom otherwise.
   *
   * @param pFailIfAbsent true: throws if the content does not exist; false: the content returned may
   *          not exist (status -1).
   */
  public static ISrcContent findContentByPath(ISrcNode pFrom, String pPath, boolean pFailIfAbsent) {
    String vUri;
    if (pPath.startsWith("/")) {
      vUri = pPath;
    } else {
      String vBase = pFrom.getSrcUri();
      if (!vBase.isEmpty() && pFrom.getContentStatus() != 2) vBase = vBase.substring(0, vBase.lastIndexOf('/'));
      vUri = vBase + "/" + pPath;
    }
    ISrcContent vResult = pFrom.findContentByUri(vUri);
    if (pFailIfAbsent && vResult.getContentStatus() == -1) throw new ScException("Source '" + vUri + "' not found from '" + pFrom + "'.");
    return vResult;
  }

  /**
   * The node at pPath (see findContentByPath).
   */
  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pFailIfAbsent) {
    return (ISrcNode) findContentByPath(pFrom, pPath, pFailIfAbsent);
  }
}
