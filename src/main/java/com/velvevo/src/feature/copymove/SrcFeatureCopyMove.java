package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;

import java.io.OutputStream;

/**
 * Copies and moves nodes, files or folders with their whole tree.
 * <p>
 * A copy or a move onto a node that has the aspect {@link ICopyMoveAspect} is done by that node;
 * otherwise the content is copied by streams, child by child (and, for a move, the source is then
 * removed).
 * </p>
 */
public class SrcFeatureCopyMove {

  /**
   * What a copy or a move does when its target exists.
   */
  public interface IIfTargetExistBehavior {

    /**
     * Called when pTarget, the target of pFrom, exists: prepares it, or refuses by throwing.
     *
     * @return true: pFrom is then written onto pTarget (a folder onto a folder: child by child,
     *         each child with this same behavior); false: nothing more is done.
     */
    boolean onTargetExist(ISrcNode pFrom, ISrcNode pTarget) throws Exception;
  }

  /** The copy or move fails when the target exists. */
  public static final IIfTargetExistBehavior ITEB_FAIL_MOVE = (pFrom, pTarget) -> {
    // An existing target stops the copy or move here; for a folder, children already written
    // before this point stay written.
    throw new ScException("Target '" + pTarget.getSrcUri() + "' already exists.");
  };

  /** The target is removed, then replaced. */
  public static final IIfTargetExistBehavior ITEB_REPLACE = (pFrom, pTarget) -> {
    // The target is removed first so that a file can replace a folder, or the reverse, and no old
    // child of a replaced folder remains.
    pTarget.removeSrc();
    return true;
  };

  /**
   * A folder onto a folder: their trees are merged (the files of the target that the source also has
   * are replaced, the others are kept). Any other case: the target is replaced.
   */
  public static final IIfTargetExistBehavior ITEB_MERGE = (pFrom, pTarget) -> {
    // Status 2 is a folder. Only a folder onto a folder keeps the target, so its children are
    // merged. A file onto a folder, or anything onto a file, removes the target first.
    if (pFrom.getContentStatus() != 2 || pTarget.getContentStatus() != 2) pTarget.removeSrc();
    return true;
  };

  /**
   * Copies pFrom onto pTo.
   *
   * @param pOptions options given to the {@link ICopyMoveAspect} of pTo.
   */
  public static void copy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The aspect of the target decides, and pOptions reach only that aspect; the copy by streams
    // ignores them.
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if (vAspect != null) vAspect.copyFrom(pFrom, pIfTargetExist, pOptions);
    else copyByStreams(pFrom, pTo, pIfTargetExist);
  }

  /**
   * Moves pFrom onto pTo.
   *
   * @param pOptions options given to the {@link ICopyMoveAspect} of pTo.
   */
  public static void move(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if (vAspect != null) {
      vAspect.moveFrom(pFrom, pIfTargetExist, pOptions);
    } else {
      // The source is removed only after the whole copy has succeeded. If the copy throws, the
      // source stays and the target may hold part of it.
      copyByStreams(pFrom, pTo, pIfTargetExist);
      pFrom.removeSrc();
    }
  }

  /**
   * Copies pFrom onto pTo by streams: a file is written from the stream of the source, a folder is
   * created and each child of the source is copied onto the child of the same name.
   *
   * @throws ScException when pFrom does not exist, or when pFrom and pTo are the same node or pTo is
   *           below pFrom in the same tree.
   */
  public static void copyByStreams(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist) throws Exception {
    // Checked once at the top. Copying a folder onto itself or below itself would keep listing and
    // writing into the tree being read.
    checkCopyable(pFrom, pTo);
    xCopyByStreams(pFrom, pTo, pIfTargetExist);
  }

  /**
   * Fails when pFrom does not exist, or when pTo is pFrom or below it (same URI in the same tree:
   * the roots of the two nodes are the same node).
   */
  public static void checkCopyable(ISrcNode pFrom, ISrcNode pTo) {
    if (pFrom.getContentStatus() == -1) throw new ScException("Source '" + pFrom.getSrcUri() + "' not found.");
    // Both tests are needed: the same URI in two different trees is a legal copy.
    if (SrcFeatureUris.isAncestorOrSameUri(pFrom.getSrcUri(), pTo.getSrcUri()) && isSameTree(pFrom, pTo)) {
      throw new ScException("Source '" + pFrom.getSrcUri() + "' can not be copied or moved onto '" + pTo.getSrcUri() + "', which is itself or below it.");
    }
  }

  /**
   * true when pNode1 and pNode2 are nodes of the same tree: the roots found from them are equal
   * (their content is the same file, for instance).
   */
  public static boolean isSameTree(ISrcNode pNode1, ISrcNode pNode2) {
    // The root is the node at the empty URI. equals() on the two roots lets the node
    // implementation decide what counts as the same tree.
    return pNode1.findNodeByUri("").equals(pNode2.findNodeByUri(""));
  }

  /**
   * Recursive step without the checks of copyByStreams. Each child target that exists is passed to
   * the same behavior on its own.
   */
  protected static void xCopyByStreams(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist) throws Exception {
    // Status -1 is a missing target and is written without asking. A false answer skips this node
    // and its whole subtree.
    if (pTo.getContentStatus() != -1 && !pIfTargetExist.onTargetExist(pFrom, pTo)) return;
    // The status is read after onTargetExist. Status 1 is a file and 2 a folder; any other status
    // copies nothing.
    int vStatus = pFrom.getContentStatus();
    if (vStatus == 1) {
      try (OutputStream vOut = pTo.newOutputStream(true)) {
        StreamUtils.write(pFrom.newInputStream(true), vOut);
      }
    } else if (vStatus == 2) {
      // The folder is created before its children are looked up under it by name. When merging,
      // some of those children may already exist.
      pTo.createAsFolder();
      for (String vName : pFrom.listChildrenNames(null, 0)) {
        xCopyByStreams(pFrom.findNodeChild(vName), pTo.findNodeChild(vName), pIfTargetExist);
      }
    }
  }

  /**
   * Turns the file pFile into a folder holding its content at pNewUriRes, a path relative to the
   * folder: "/a/b.xml" (a file) with "/main.xml" becomes the folder "/a/b.xml" holding
   * "/a/b.xml/main.xml".
   */
  public static void transformFileToFolder(ISrcNode pFile, String pNewUriRes) throws Exception {
    if (pFile.getContentStatus() != 1) throw new ScException("Source '" + pFile.getSrcUri() + "' is not a file.");
    String vParentUri = SrcFeatureUris.extractParentUri(pFile.getSrcUri());
    // The root has no parent, so there is no place for the temporary sibling.
    if (vParentUri == null) throw new ScException("The root of a tree can not become a folder.");
    // The temporary sibling sits next to the file, e.g. "/a/~b.xml.<nanos>.tmp" for "/a/b.xml".
    // ITEB_FAIL_MOVE makes the move fail rather than overwrite a node that already has that name.
    ISrcNode vTmp = pFile.findNodeByUri(vParentUri + "/~" + pFile.getContentName() + "." + System.nanoTime() + ".tmp");
    move(pFile, vTmp, ITEB_FAIL_MOVE);
    // pFile still stands for its URI, which the move has left empty, so it can be created as a
    // folder there.
    pFile.createAsFolder();
    // The leading '/' is dropped so that the path reads as relative to the new folder, not as a
    // URI of the tree: "/main.xml" gives "main.xml".
    String vPath = pNewUriRes.startsWith("/") ? pNewUriRes.substring(1) : pNewUriRes;
    // pFromIsFile false: the path starts from the folder itself, giving "/a/b.xml/main.xml".
    move(vTmp, SrcFeaturePaths.findNodeByPath(pFile, vPath, false), ITEB_FAIL_MOVE);
  }
}
