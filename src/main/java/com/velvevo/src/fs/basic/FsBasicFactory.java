package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniSrcContent;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import java.io.File;

/**
 * Builds the trees of source nodes over folders of the disk (a folder is the root of its tree).
 */
public class FsBasicFactory {

  /**
   * The root node of the tree of the file or folder pFile.
   *
   * @param pFile a canonical file (see File.getCanonicalFile()).
   */
  public static ISrcNode newNodeFromCanonicalFile(File pFile) {
    // The file is its own root, so its URI is "" and findNodeByUri never goes above it.
    return new FsMiniSrcNode(pFile, pFile);
  }

  /**
   * The root node of the tree of the file or folder pPath (made canonical; a relative path is
   * relative to the working folder).
   */
  public static ISrcNode newNodeFromPath(String pPath) throws Exception {
    return newNodeFromCanonicalFile(new File(pPath).getCanonicalFile());
  }

  /**
   * The content of the file or folder pFile, outside of any tree.
   *
   * @param pFile a canonical file (see File.getCanonicalFile()).
   */
  public static ISrcContent newContentFromCanonicalFile(File pFile) {
    // Only the path is kept: this content has no URI and no tree, and does not find other nodes.
    return new FsMiniSrcContent(pFile.getPath());
  }
}
