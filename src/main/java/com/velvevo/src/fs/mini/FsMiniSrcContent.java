package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.IAlternateUrlAspect;

import eu.velvevo.commons.mime.MimeMgr;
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

/**
 * The content of a file or folder of the disk: it is that file (which may not exist).
 */
public class FsMiniSrcContent extends File implements ISrcContent, IAlternateUrlAspect {

  private static final long serialVersionUID = 1L;

  public FsMiniSrcContent(String pPath) {
    super(pPath);
  }

  /**
   * Removes pFile, a folder with all its content (a link is removed, not what it points to).
   * Nothing is done if it does not exist.
   *
   * @return false if there was nothing to remove.
   */
  public static boolean deleteFiles(File pFile) throws IOException {
    // A link is never followed, so what it points to keeps its content and only the link itself
    // goes.
    if (!Files.isSymbolicLink(pFile.toPath())) {
      File[] vChildren = pFile.listFiles();
      // listFiles gives null for a file or an unreadable folder, and then only pFile itself is
      // removed. Children go first because a folder must be empty to be deleted.
      if (vChildren != null) {
        for (File vChild : vChildren)
          deleteFiles(vChild);
      }
    }
    // false when pFile was already missing.
    return Files.deleteIfExists(pFile.toPath());
  }

  /**
   * The file or folder of this content (it may not exist).
   */
  public File getFile() {
    return this;
  }

  /**
   * Gives {@link IAlternateUrlAspect} (the path of this file).
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    return pDefinition == IAlternateUrlAspect.TYPE ? (T) this : null;
  }

  @Override
  public String getFilePath() {
    return getPath();
  }

  @Override
  public int getContentStatus() {
    // Status: 2 for a folder, 1 for a file, -1 when nothing is there.
    if (isDirectory()) return 2;
    if (isFile()) return 1;
    return -1;
  }

  @Override
  public long getContentSize() {
    // -1 for a folder or a missing file.
    return isFile() ? length() : -1;
  }

  @Override
  public long getLastModif() {
    long vDt = lastModified();
    // File.lastModified gives 0 for a missing file or on error; that becomes -1, the unknown date.
    return vDt > 0 ? vDt : -1;
  }

  /**
   * The type the default MimeMgr gives to the extension of the file, null for a folder.
   */
  @Override
  public String getContentType() {
    return isFile() ? MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(getName()) : null;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    InputStream vIn = new FileInputStream(this);
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Checked before the parent folders are created, so a refused write creates nothing.
    if (isDirectory()) throw new ScException("Source '" + this + "' is a folder, not a file.");
    xCreateParent();
    OutputStream vOut = new FileOutputStream(this);
    return pEnsureBuffered ? new BufferedOutputStream(vOut) : vOut;
  }

  /**
   * Sorted by name.
   */
  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // list gives null when this is not a readable folder, and pListToAppend is then returned
    // unchanged. Sorting makes the order independent of the file system.
    String[] vNames = list();
    if (vNames != null) {
      Arrays.sort(vNames);
      for (String vName : vNames) {
        // pStatusChilds 1 keeps only files and 2 only folders; any other value keeps every name.
        if (pStatusChilds == 1 || pStatusChilds == 2) {
          File vChild = new File(this, vName);
          if (pStatusChilds == 1 ? !vChild.isFile() : !vChild.isDirectory()) continue;
        }
        pListToAppend.add(vName);
      }
    }
    return pListToAppend;
  }

  @Override
  public void createAsFile() throws Exception {
    if (isDirectory()) throw new ScException("Source '" + this + "' is a folder, not a file.");
    xCreateParent();
    // createNewFile leaves an existing file as it is.
    createNewFile();
  }

  @Override
  public void createAsFolder() throws Exception {
    if (isFile()) throw new ScException("Source '" + this + "' is a file, not a folder.");
    // createDirectories also succeeds when the folder already exists.
    Files.createDirectories(toPath());
  }

  @Override
  public boolean removeSrc() throws Exception {
    return deleteFiles(this);
  }

  protected void xCreateParent() throws IOException {
    File vParent = getParentFile();
    // getParentFile is null for a path without a parent folder.
    if (vParent != null) Files.createDirectories(vParent.toPath());
  }
}
