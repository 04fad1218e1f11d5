/*
 * File-tree helpers for java.nio.file paths: a recursive copy and delete driven by
 * Files.walkFileTree, checks on modification time and directory emptiness, a generator for a free
 * file name, and renderings of a path with '/' separators, either plain or with each name encoded.
 * The copy, delete and formatting helpers rethrow failures wrapped by TunneledException, while
 * getLastModif turns any failure into -1.
 */
package eu.velvevo.commons.util.path;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {
  
  public static void copyPath(final Path pFrom, final Path pTo, final CopyOption... pOptions) {
    try {
      // Stack of destination directories: the top is the copy of the directory being walked,
      // starting with pTo for the root.
      ArrayList<Path> vStack = new ArrayList<Path>();
      vStack.add(pTo);
      
      Files.walkFileTree(pFrom, new FileVisitor<Path>() {
        protected List<Path> fParents = vStack;
        
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          // A file is copied under the top of the stack; for example, when copying /a to /b,
          // /a/x/f lands at /b/x/f while the stack is [/b, /b/x].
          Files.copy(pFile, fParents.get(fParents.size() - 1).resolve(pFile.getFileName()), pOptions);
          return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
          // The root directory is copied to pTo itself, sub-directories go below their parent's copy.
          if (!pDir.equals(pFrom)) {
            fParents.add(fParents.get(fParents.size() - 1).resolve(pDir.getFileName()));
          }
          // Files.copy on a directory creates an empty directory at the target, and its entries
          // come from later visits. Without REPLACE_EXISTING, an existing target, including pTo,
          // throws FileAlreadyExistsException.
          Files.copy(pDir, fParents.get(fParents.size() - 1), pOptions);
          return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          if (!pDir.equals(pFrom)) {
            // Popping before checking pExc keeps the stack in step with the directory nesting even
            // when the walk fails.
            fParents.remove(fParents.size() - 1);
          }
          if (pExc == null) {
            return FileVisitResult.CONTINUE;
          }
          throw pExc;
        }
        
        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) throws IOException {
          throw pExc;
        }
      });
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  public static void deletePath(Path pPath) {
    try {
      // Deletes depth-first: files as they are visited, and each directory in postVisitDirectory
      // once its entries are gone. A plain file path is deleted as a single visit.
      Files.walkFileTree(pPath, new FileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
          Files.delete(pFile);
          return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
          return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
          if (pExc == null) {
            Files.delete(pDir);
            return FileVisitResult.CONTINUE;
          }
          // After a failure inside a directory, that directory is left in place and the walk stops
          // with the exception.
          throw pExc;
        }
        
        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) throws IOException {
          throw pExc;
        }
      });
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  public static long getLastModif(Path pPath, LinkOption... pOptions) {
    try {
      BasicFileAttributes vAttrs = Files.readAttributes(pPath, BasicFileAttributes.class, pOptions);
      return vAttrs.lastModifiedTime().toMillis();
    } catch (Exception e) {
      // -1 also covers a path that does not exist.
      return -1;
    }
  }
  
  public static boolean isDirEmpty(Path pPath) throws IOException {
    try (DirectoryStream<Path> vStreamE = Files.newDirectoryStream(pPath);) {
      // Only the first entry is fetched, and the stream is closed by the try-with-resources.
      return ! vStreamE.iterator().hasNext();
    }
  }
  
  public static Path varyFileName(Path pPath) throws IOException {
    Path vParent = pPath.getParent();
    String vName = pPath.getFileName().toString();
    // The name is split at its first dot, so "report.tar.gz" gives candidates "report_1.tar.gz",
    // "report_2.tar.gz", and so on, while "data" gives "data_1".
    int vPoint = vName.indexOf('.');
    String vNew, vNEnd;
    if (vPoint >= 0) {
      vNew = vName.substring(0, vPoint) + "_";
      vNEnd = vName.substring(vPoint);
    } else {
      vNew = vName + "_";
      vNEnd = "";
    }
    Path vNewPath;
    int vInd = 1;
    // Counts up from 1 until a name does not exist; the returned path is not created.
    do {
      vNewPath = vParent.resolve(vNew + Integer.toString(vInd++) + vNEnd);
    } while (Files.exists(vNewPath));
    return vNewPath;
  }
  
  public static String toPathFormat(Path pPath) {
    // The initial capacity is a guess of 15 characters per name element.
    return toPathFormat(pPath, new StringBuilder(pPath.getNameCount() * 15)).toString();
  }
  
  public static Appendable toPathFormat(Path pPath, Appendable pOut) {
    try {
      // Parents are written first through recursion, so "/a/b" renders as "/a/b" whatever the
      // platform separator; the root has no file name and adds nothing before the first '/'.
      if (pPath.getParent() != null) {
        toPathFormat(pPath.getParent(), pOut);
        pOut.append('/');
      }
      if (pPath.getFileName() != null) {
        pOut.append(pPath.getFileName().toString());
      }
      return pOut;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  public static String toUrlFormat(Path pPath) {
    return toUrlFormat(pPath, new StringBuilder()).toString();
  }
  
  public static Appendable toUrlFormat(Path pPath, Appendable pOut) {
    try {
      if (pPath.getParent() != null) {
        toUrlFormat(pPath.getParent(), pOut);
        pOut.append('/');
      }
      if (pPath.getFileName() != null) {
        // Each name goes through HUrl.hEncodeParam with UTF-8, while the '/' separators are
        // written as they are.
        pOut.append(HUrl.hEncodeParam(pPath.getFileName().toString(), "UTF-8"));
      }
      return pOut;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
