/*
 * Wraps one Path and answers each query by reading the file system again through java.nio.file,
 * without caching anything. Attribute reads go through xAttributes, which turns any IOException,
 * such as a missing file, into null, so status, size and date then give -1. The status codes are
 * -1 for a missing path, 1 for a file and 2 for a folder. Writes create any missing parent folders
 * first.
 */
package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.IAlternateUrlAspect;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The content of a file or folder at a path of a file system (it may not exist).
 */
public class PathMiniSrcContent implements ISrcContent, IAlternateUrlAspect {

  protected final Path fPath;

  public PathMiniSrcContent(Path pPath) {
    fPath = pPath;
  }

  public Path getPath() {
    return fPath;
  }

  /**
   * Gives {@link IAlternateUrlAspect} for a path of the default file system.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Only a path of the default file system gets the alternate URL aspect; a path of another file
    // system, such as a zip one, gets null.
    return pDefinition == IAlternateUrlAspect.TYPE && fPath.getFileSystem() == FileSystems.getDefault() ? (T) this : null;
  }

  @Override
  public String getFilePath() {
    return fPath.toString();
  }

  protected BasicFileAttributes xAttributes() {
    try {
      return Files.readAttributes(fPath, BasicFileAttributes.class);
    } catch (IOException e) {
      // A missing path and an unreadable one both give null and cannot be told apart.
      return null;
    }
  }

  @Override
  public int getContentStatus() {
    BasicFileAttributes vAttrs = xAttributes();
    if (vAttrs == null) return -1;
    // Anything that is not a folder, such as a file or a device, reports 1.
    return vAttrs.isDirectory() ? 2 : 1;
  }

  @Override
  public long getContentSize() {
    BasicFileAttributes vAttrs = xAttributes();
    // A folder has no size: -1.
    return vAttrs != null && !vAttrs.isDirectory() ? vAttrs.size() : -1;
  }

  @Override
  public long getLastModif() {
    BasicFileAttributes vAttrs = xAttributes();
    return vAttrs != null ? vAttrs.lastModifiedTime().toMillis() : -1;
  }

  /**
   * The type the default MimeMgr gives to the extension of the file, null for a folder.
   */
  @Override
  public String getContentType() {
    // Only a file gets a type; a folder or a missing path gets null.
    if (getContentStatus() != 1) return null;
    Path vName = fPath.getFileName();
    // A root path has no file name, so it gets no type.
    return vName != null ? MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vName.toString()) : null;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    InputStream vIn = Files.newInputStream(fPath);
    return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // A folder is refused before any stream opens; a missing file is created, an existing one is
    // overwritten from its start.
    if (Files.isDirectory(fPath)) throw new ScException("Source '" + fPath + "' is a folder, not a file.");
    xCreateParent();
    OutputStream vOut = Files.newOutputStream(fPath);
    return pEnsureBuffered ? new BufferedOutputStream(vOut) : vOut;
  }

  /**
   * Sorted by name.
   */
  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // pStatusChilds 1 keeps only files, 2 only folders, and any other value keeps all children.
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // A missing path or a file gives the list back unchanged.
    if (!Files.isDirectory(fPath)) return pListToAppend;
    List<String> vNames = new ArrayList<>();
    try (Stream<Path> vChildren = Files.list(fPath)) {
      vChildren.forEach(vChild -> {
        if (pStatusChilds == 1 && !Files.isRegularFile(vChild)) return;
        if (pStatusChilds == 2 && !Files.isDirectory(vChild)) return;
        vNames.add(vChild.getFileName().toString());
      });
    } catch (IOException e) {
      throw new ScException("Listing '" + fPath + "' failed.", e);
    }
    // Natural String order is case-sensitive, so "B" comes before "a"; only the new names are
    // sorted, after any entries the list already held.
    vNames.sort(null);
    pListToAppend.addAll(vNames);
    return pListToAppend;
  }

  @Override
  public void createAsFile() throws Exception {
    if (Files.isDirectory(fPath)) throw new ScException("Source '" + fPath + "' is a folder, not a file.");
    // An existing file is left untouched.
    if (Files.exists(fPath)) return;
    xCreateParent();
    Files.createFile(fPath);
  }

  @Override
  public void createAsFolder() throws Exception {
    if (Files.isRegularFile(fPath)) throw new ScException("Source '" + fPath + "' is a file, not a folder.");
    // Also creates the missing parents; an existing folder is not an error.
    Files.createDirectories(fPath);
  }

  @Override
  public boolean removeSrc() throws Exception {
    // With NOFOLLOW_LINKS, a symbolic link to a folder counts as a link, so only the link is
    // removed below, not the content of its target.
    if (!Files.exists(fPath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return false;
    if (Files.isDirectory(fPath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
      try (Stream<Path> vAll = Files.walk(fPath)) {
        // Reverse order puts each child before its parent, e.g. "a/b/c" before "a/b" before "a",
        // so each folder is empty when it is deleted.
        for (Path vPath : (Iterable<Path>) vAll.sorted(Comparator.reverseOrder())::iterator) {
          try {
            Files.delete(vPath);
          } catch (NoSuchFileException e) {
            // Removed meanwhile.
          }
        }
      }
      return true;
    }
    // Returns false when the file disappeared after the existence check.
    return Files.deleteIfExists(fPath);
  }

  protected void xCreateParent() throws IOException {
    Path vParent = fPath.getParent();
    if (vParent != null) Files.createDirectories(vParent);
  }

  @Override
  public String toString() {
    return fPath.toString();
  }
}
