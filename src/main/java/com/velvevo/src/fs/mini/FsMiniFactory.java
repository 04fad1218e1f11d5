package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcNode;

import java.io.File;

/**
 * Builds source nodes on the local file system.
 */
public class FsMiniFactory {

  /**
   * A node on a file or folder of the disk.
   *
   * @param pFile a canonical file (see File.getCanonicalFile()).
   * @param pAsRoot true: the node is the root of its tree (URI ""); false: the tree is the whole
   *          file system and the URI of the node is its path.
   */
  public static ISrcNode newNodeFromCanonicalFile(File pFile, boolean pAsRoot) {
    // With a null root, the node's URI is its absolute path with "/" as separator.
    return new FsMiniSrcNode(pFile, pAsRoot ? pFile : null);
  }

  /**
   * A node on the file or folder pPath of the disk (made canonical; a relative path is relative to
   * the working folder), see {@link #newNodeFromCanonicalFile(File, boolean)}.
   */
  public static ISrcNode newNodeFromPath(String pPath, boolean pAsRoot) throws Exception {
    return newNodeFromCanonicalFile(new File(pPath).getCanonicalFile(), pAsRoot);
  }

}
