package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.IAlternateUrlAspect;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;

/**
 * A source node on a file or folder of the disk (see {@link FsMiniFactory}): the node is that file
 * (which may not exist). Its tree is a folder of the disk (its root has the URI ""), or the whole
 * file system (the URI of a node is then its absolute path).
 * <p>
 * As a resolver of the references of its XML, its system id is the URL of its file, so that the
 * relative references are files beside it; the paths given to its resolvers first have their alias
 * replaced (see {@link #setAliasResolver(ISrcAliasResolver)}).
 * </p>
 */
public class FsMiniSrcNode extends FsMiniSrcContent implements ISrcNodeResolver, ICopyMoveAspect {

  private static final long serialVersionUID = 1L;

  /** URI of the node in its tree. */
  protected String fUri;

  /** Folder of the root of the tree, null when the tree is the whole file system. */
  protected File fRoot;

  /**
   * Not serialized: a deserialized node has no alias resolver.
   */
  protected transient ISrcAliasResolver fAliasResolver;

  /**
   * A node on the file pPath: {@link #initNode(String, File)} must then place it in its tree.
   */
  public FsMiniSrcNode(String pPath) {
    // fUri and fRoot stay null until initNode is called.
    super(pPath);
  }

  /**
   * The node of pFile in the tree of the folder pRoot (pFile is pRoot or below it), or in the whole
   * file system when pRoot is null.
   */
  public FsMiniSrcNode(File pFile, File pRoot) {
    super(pFile.getPath());
    String vPath = pFile.getPath();
    if (pRoot != null) {
      String vRoot = pRoot.getPath();
      // The root's path is cut off: with root "/data", "/data/a/b.xml" gives "/a/b.xml", and pFile
      // equal to pRoot gives "". This needs pFile at or below pRoot.
      vPath = vPath.length() > vRoot.length() ? vPath.substring(vRoot.length()) : "";
    }
    vPath = vPath.replace(File.separatorChar, '/');
    // A path not starting with "/" gets one, so a path like "C:\a" gives "/C:/a".
    if (!vPath.isEmpty() && vPath.charAt(0) != '/') vPath = "/" + vPath;
    initNode(vPath, pRoot);
  }

  /**
   * Places this node in its tree.
   *
   * @param pUri URI of the node in the tree ("" for the root).
   * @param pRoot folder of the root of the tree, null when the tree is the whole file system.
   */
  public void initNode(String pUri, File pRoot) {
    fUri = pUri;
    fRoot = pRoot;
  }

  /**
   * Gives the node itself ({@link ISrcNode#TYPE}), {@link IAlternateUrlAspect} (the path of its
   * file) and {@link ICopyMoveAspect} (moves are moves of the disk).
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == ISrcNode.TYPE || pDefinition == ICopyMoveAspect.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  /**
   * The name of the file (for the root of a tree, the name of its folder).
   */
  @Override
  public String getContentName() {
    return getName();
  }

  @Override
  public long getTreeLastModif() {
    return xTreeLastModif(this);
  }

  /**
   * A missing file gives -1 for its whole tree. A missing child's -1 loses to any real date in
   * Math.max.
   */
  protected static long xTreeLastModif(File pFile) {
    long vResult = pFile.lastModified();
    if (vResult <= 0) return -1;
    File[] vChildren = pFile.listFiles();
    if (vChildren != null) {
      for (File vChild : vChildren)
        vResult = Math.max(vResult, xTreeLastModif(vChild));
    }
    return vResult;
  }

  /**
   * The segments "." and ".." are refused: a node never leaves its tree.
   */
  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // "" is the root: the folder of the tree, or "/" for the whole file system.
    if (pUri.isEmpty()) return xNewNode("", fRoot != null ? fRoot : new File("/"));
    if (pUri.charAt(0) != '/') throw new ScException("Invalid source URI: " + pUri);
    File vFile = fRoot != null ? fRoot : new File("/");
    int vStart = 1;
    // Going up to length() also takes the segment after the last "/". Empty segments, as in "//"
    // or a trailing "/", are skipped. "/a/b" gives root/a/b.
    while (vStart <= pUri.length()) {
      int vEnd = pUri.indexOf('/', vStart);
      if (vEnd < 0) vEnd = pUri.length();
      String vSegment = pUri.substring(vStart, vEnd);
      // Refusing "." and ".." and the platform separator keeps the file inside the root.
      if (vSegment.equals(".") || vSegment.equals("..") || vSegment.indexOf(File.separatorChar) >= 0) throw new ScException("Invalid source URI: " + pUri);
      if (!vSegment.isEmpty()) vFile = new File(vFile, vSegment);
      vStart = vEnd + 1;
    }
    return xNewNode(pUri, vFile);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return findNodeByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    // The same rules as a segment in findNodeByUri, plus no "/" and no empty name.
    if (pName.isEmpty() || pName.indexOf('/') >= 0 || pName.indexOf(File.separatorChar) >= 0 || pName.equals(".") || pName.equals("..")) {
      throw new ScException("Invalid source name: " + pName);
    }
    // Under the root (URI ""), this gives "/" + pName.
    return xNewNode(fUri + "/" + pName, new File(this, pName));
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // Status 0 takes every name, sorted.
    for (String vName : listChildrenNames(null, 0)) {
      pListToAppend.add(findNodeChild(vName));
    }
    return pListToAppend;
  }

  /**
   * The node of pFile at pUri in the tree of this node.
   */
  protected FsMiniSrcNode xNewNode(String pUri, File pFile) {
    FsMiniSrcNode vNode = new FsMiniSrcNode(pFile.getPath());
    vNode.initNode(pUri, fRoot);
    // Every node found from this one shares its alias resolver.
    vNode.fAliasResolver = fAliasResolver;
    return vNode;
  }

  // ISrcNodeResolver

  @Override
  public ISrcAliasResolver getAliasResolver() {
    return fAliasResolver;
  }

  @Override
  public void setAliasResolver(ISrcAliasResolver pAliasResolver) {
    fAliasResolver = pAliasResolver;
  }

  @Override
  public InputSource resolveEntity(String pPublicId, String pSystemId) throws IOException {
    return SrcFeaturePaths.resolveXmlEntity(this, fAliasResolver, pPublicId, pSystemId);
  }

  @Override
  public Source resolve(String pHref, String pBase) throws TransformerException {
    return SrcFeaturePaths.resolveXmlUri(this, fAliasResolver, pHref, pBase);
  }

  // ICopyMoveAspect

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Checked first, so a folder is never copied into itself, which would not end.
    xCheckNotInto(pFrom);
    SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
  }

  /**
   * A node of the disk is moved by the file system (merged child by child onto an existing folder);
   * another node is copied by streams, then removed.
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xCheckNotInto(pFrom);
    String vFromPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
    // null: pFrom has no file on the disk.
    if (vFromPath == null) {
      SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
      pFrom.removeSrc();
      return;
    }
    SrcFeatureCopyMove.checkCopyable(pFrom, this);
    // When pIfTargetExist refuses, the target is left as it is and pFrom is kept.
    if (exists() && !pIfTargetExist.onTargetExist(pFrom, this)) return;
    if (exists()) {
      // A folder merged onto a folder.
      for (String vName : pFrom.listChildrenNames(null, 0)) {
        ((FsMiniSrcNode) findNodeChild(vName)).moveFrom(pFrom.findNodeChild(vName), pIfTargetExist, pOptions);
      }
      // pFrom is removed only after all its children have been moved.
      pFrom.removeSrc();
    } else {
      // Files.move needs the parent folder of the target to exist.
      xCreateParent();
      try {
        Files.move(new File(vFromPath).toPath(), toPath());
      } catch (IOException e) {
        // Another file system, for instance.
        SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
        pFrom.removeSrc();
      }
    }
  }

  /**
   * Fails when this file is the file of pFrom or is below it.
   */
  protected void xCheckNotInto(ISrcNode pFrom) throws IOException {
    String vFromPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
    if (vFromPath == null) return;
    // Canonical paths make sure links or ".." cannot hide that one path is below the other.
    String vFrom = new File(vFromPath).getCanonicalPath();
    String vTo = getCanonicalPath();
    // The separator added after vFrom stops "/ab" from counting as below "/a". A root like "/"
    // already ends with one.
    if (vTo.equals(vFrom) || vTo.startsWith(vFrom.endsWith(File.separator) ? vFrom : vFrom + File.separator)) {
      throw new ScException("Source '" + pFrom.getSrcUri() + "' can not be copied or moved onto '" + fUri + "', which is itself or below it.");
    }
  }

  @Override
  public String toString() {
    return getPath();
  }
}
