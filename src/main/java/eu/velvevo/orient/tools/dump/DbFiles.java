package eu.velvevo.orient.tools.dump;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The files of a database folder (OrientDB "local" storage) and of its blobs.
 */
public class DbFiles {

  /** Extension of the metadata file of a blob provider. */
  public static String sBlobsMetasExt = ".blobmetas";

  /** File written by {@link #saveDbCheckSum}. */
  public static String sCheckSumFileName = "checksum.sha1";

  /** Extensions of the files of the storage, the transaction log aside. */
  protected static final String[] DB_EXTENSIONS = {".ocf", ".ocl", ".och", ".oda", ".odh", ".sbt", ".cm", ".irs", ".nbt"};

  /**
   * Kept apart from DB_EXTENSIONS so that callers can choose whether it counts.
   */
  protected static final String TXLOG_EXTENSION = ".otx";

  /**
   * @param pWithTxLog true to count the transaction log as a database file.
   * @return true for a file of the storage.
   */
  public static boolean isDbFile(String pFileName, boolean pWithTxLog) {
    for(String vExt : DB_EXTENSIONS) {
      // Matched by case-sensitive suffix only.
      if(pFileName.endsWith(vExt)) return true;
    }
    // The compression moves the transaction log, while the checksums leave it out.
    return pWithTxLog && pFileName.endsWith(TXLOG_EXTENSION);
  }

  public static boolean isDbFileBlobsMetas(String pFileName) {
    return pFileName.endsWith(sBlobsMetasExt);
  }

  /**
   * @return true for a file starting with the 9-byte header of the earlier OrientDB files (size and
   *         filled-up int, closed flag). The files of the storage of this version have a larger
   *         header, so none is concerned.
   */
  public static boolean isDbFileOrientHeaders(String pFileName) {
    return false;
  }

  /**
   * Writes in pDbFolder the SHA-1 of each database and blobs metadata file of this folder and of
   * each file under the blob folders: one line "digest path" by file, paths relative to their
   * folder.
   *
   * @throws UncheckedIOException if a file can not be read or the checksum file written.
   */
  public static void saveDbCheckSum(Path pDbFolder, List<Path> pBlobRootFolders) {
    try {
      xSaveDbCheckSum(pDbFolder, pBlobRootFolders);
    } catch(IOException e) {
      throw new UncheckedIOException("Writing the checksums of " + pDbFolder + " failed.", e);
    }
  }

  protected static void xSaveDbCheckSum(Path pDbFolder, List<Path> pBlobRootFolders) throws IOException {
    List<String> vLines = new ArrayList<>();
    try(Stream<Path> vFiles = Files.list(pDbFolder)) {
      // Sorted so that two checksum files of the same data are identical line by line.
      vFiles.filter(Files::isRegularFile).filter(p -> isDbFile(p.getFileName().toString(), false) || isDbFileBlobsMetas(p.getFileName().toString())).sorted().forEach(p -> vLines.add(digest(p) + " " + p.getFileName()));
    }
    if(pBlobRootFolders != null) {
      for(Path vRoot : pBlobRootFolders) {
        // A missing blob folder is skipped.
        if(!Files.isDirectory(vRoot)) continue;
        List<Path> vBlobs = new ArrayList<>();
        try(Stream<Path> vFiles = Files.walk(vRoot)) {
          vFiles.filter(Files::isRegularFile).forEach(vBlobs::add);
        }
        Collections.sort(vBlobs);
        for(Path vBlob : vBlobs) {
          // Paths are prefixed with the root folder name, and backslashes become slashes so that
          // the same file gives the same line on every platform.
          vLines.add(digest(vBlob) + " " + vRoot.getFileName() + "/" + vRoot.relativize(vBlob).toString().replace('\\', '/'));
        }
      }
    }
    // Overwrites a former checksum file. Its extension is not a database one, so it is never
    // digested itself.
    try(Writer vWriter = Files.newBufferedWriter(pDbFolder.resolve(sCheckSumFileName), StandardCharsets.UTF_8)) {
      for(String vLine : vLines) {
        vWriter.write(vLine);
        vWriter.write('\n');
      }
    }
  }

  protected static String digest(Path pFile) {
    try(InputStream vIn = Files.newInputStream(pFile)) {
      MessageDigest vDigest = MessageDigest.getInstance("SHA-1");
      byte[] vBuf = new byte[65536];
      int vRead;
      // read() returns -1 at the end. 0 could only come from an empty buffer.
      while((vRead = vIn.read(vBuf)) > 0) {
        vDigest.update(vBuf, 0, vRead);
      }
      StringBuilder vSb = new StringBuilder(40);
      for(byte vB : vDigest.digest()) {
        // Two lowercase hex digits per byte: the 20 bytes of SHA-1 give 40 characters.
        vSb.append(Character.forDigit((vB >> 4) & 0xF, 16)).append(Character.forDigit(vB & 0xF, 16));
      }
      return vSb.toString();
    } catch(Exception e) {
      // Also catches NoSuchAlgorithmException. The exception is unchecked because digest() is
      // called inside lambdas.
      throw new IllegalStateException("Digest of " + pFile + " failed.", e);
    }
  }
}
