package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcNodeResolver;

import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * A source node on a file or folder of the disk (see {@link FsMiniFactory}).
 */
public class FsMiniSrcNode implements ISrcNodeResolver {

  protected final File fFile;

  /** File of the root of the tree, null when the tree is the whole file system. */
  protected final File fRoot;

  public FsMiniSrcNode(File pFile, File pRoot) {
    fFile = pFile;
    fRoot = pRoot;
  }

  /**
   * The file or folder of this node (it may not exist).
   */
  public File getFile() {
    return fFile;
  }

  @Override
  public String getSrcUri() {
    String vPath = fFile.getPath();
    if (fRoot != null) {
      String vRoot = fRoot.getPath();
      vPath = vPath.length() > vRoot.length() ? vPath.substring(vRoot.length()) : "";
    }
    vPath = vPath.replace(File.separatorChar, '/');
    if (!vPath.isEmpty() && vPath.charAt(0) != '/')
      vPath = "/" + vPath;
    return vPath;
  }

  /**
   * The node of pUri in the tree of this node. The segments "." and ".." are refused.
   */
  @Override
  public ISrcContent findContentByUri(String pUri) {
    File vFile = fRoot != null ? fRoot : new File("/");
    for (String vSegment : pUri.split("/")) {
      if (vSegment.isEmpty()) continue;
      if (vSegment.equals(".") || vSegment.equals("..")) throw new ScException("Invalid source URI: " + pUri);
      vFile = new File(vFile, vSegment);
    }
    return new FsMiniSrcNode(vFile, fRoot);
  }

  @Override
  public int getContentStatus() {
    if (fFile.isDirectory()) return 2;
    if (fFile.isFile()) return 1;
    return -1;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    InputStream vIn = new FileInputStream(fFile);
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    File vParent = fFile.getParentFile();
    if (vParent != null) Files.createDirectories(vParent.toPath());
    OutputStream vOut = new FileOutputStream(fFile);
    return pEnsureBuffered ? new BufferedOutputStream(vOut) : vOut;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    File[] vChildren = fFile.listFiles();
    if (vChildren != null) {
      Arrays.sort(vChildren);
      for (File vChild : vChildren) {
        if ((pStatusChilds == 1 && !vChild.isFile()) || (pStatusChilds == 2 && !vChild.isDirectory())) continue;
        pListToAppend.add(vChild.getName());
      }
    }
    return pListToAppend;
  }

  @Override
  public void removeSrc() throws Exception {
    xDelete(fFile);
  }

  protected static void xDelete(File pFile) throws IOException {
    File[] vChildren = pFile.isDirectory() && !Files.isSymbolicLink(pFile.toPath()) ? pFile.listFiles() : null;
    if (vChildren != null) {
      for (File vChild : vChildren)
        xDelete(vChild);
    }
    Files.deleteIfExists(pFile.toPath());
  }

  /**
   * A relative system id is a file beside this one; other ids are left to the default resolution
   * (null).
   */
  @Override
  public InputSource resolveEntity(String pPublicId, String pSystemId) {
    File vFile = resolveRelative(pSystemId);
    return vFile != null ? new InputSource(vFile.toURI().toString()) : null;
  }

  /**
   * A relative href is a file beside this one; other hrefs are left to the default resolution
   * (null).
   */
  @Override
  public Source resolve(String pHref, String pBase) {
    File vFile = resolveRelative(pHref);
    return vFile != null ? new StreamSource(vFile) : null;
  }

  /** The file of a relative URI (no scheme, no leading '/'), from the folder of this node. */
  protected File resolveRelative(String pUri) {
    if (pUri == null || pUri.isEmpty() || pUri.startsWith("/") || pUri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return null;
    File vParent = fFile.getParentFile();
    return new File(vParent != null ? vParent : new File("."), pUri);
  }

  @Override
  public String toString() {
    return fFile.getPath();
  }

}
