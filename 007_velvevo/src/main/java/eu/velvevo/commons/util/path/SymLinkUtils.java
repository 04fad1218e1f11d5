package eu.velvevo.commons.util.path;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SymLinkUtils {
  
  public static boolean sSymLinksAvailable;
  static {
    try {
      // Case-sensitive prefix test. A missing os.name throws here and disables symlinks.
      sSymLinksAvailable = !System.getProperty("os.name").startsWith("Windows");
    } catch (Exception e) {
      sSymLinksAvailable = false;
    }
  }
  
  public static boolean isSymLinkAvaliable() {
    return sSymLinksAvailable;
  }
  
  /**
   * Utilitaire pour générer un symlink ou simplement une copie si les symlinks ne sont pas disponibles.
   * <li>Si os windows la copie ne prend pas en compte l'ensemble de l'arborescence.</li>
   */
  public static Path createSymLinkOrCopy(Path pLink, Path pTarget) throws IOException {
    if (sSymLinksAvailable) {
      Files.createSymbolicLink(pLink, pTarget);
    } else {
      // On a directory this creates only an empty directory, as the doc above states.
      Files.copy(pTarget, pLink);
    }
    return pLink;
  }
  
  /**
   * Utilitaire pour générer un symlink ou simplement ecrire un fichier contenant le nom du fichier cible comme associé.
   */
  public static Path createSymLinkOrAlias(Path pLink, Path pTarget) throws IOException {
    if (sSymLinksAvailable) {
      Files.createSymbolicLink(pLink, pTarget);
    } else { // Alias
      // The alias file holds the target path as UTF-8 text, relative or absolute as given, with no
      // trailing newline.
      Files.write(pLink, pTarget.toString().getBytes(StandardCharsets.UTF_8));
    }
    return pLink;
  }
}
