package eu.velvevo.commons.util.path;

import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Gère les droits d'acces posix utilisé dans les filesystem linux/mac. Ne fait rien si windows. // ToDo Sous windows faudrait balancer les droits acl?
 */
public class PosixPermUtils {
  
  /**
   * Case-insensitive test on the start of os.name.
   */
  protected static final boolean ISWIN = System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7);
  
  /**
   * Returns null on Windows, so callers must handle a null attribute. Elsewhere pFilePosixPerm
   * must use the form "rwxr-x---".
   */
  public static FileAttribute<Set<PosixFilePermission>> getPosixAttr(String pFilePosixPerm) {
    if (ISWIN) {
      return null;
    } else {
      return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(pFilePosixPerm));
    }
  }
}
