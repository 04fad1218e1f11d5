package eu.velvevo.commons.util.lang;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Files helpers.
 */
public class FileUtils {

  /**
   * Default units of formatByteSize, for French and for the other languages.
   */
  public static final List<String> UNITS_FR = Arrays.asList("o", "Ko", "Mo", "Go", "To", "Po");
  public static final List<String> UNITS_EN = Arrays.asList("B", "KB", "MB", "GB", "TB", "PB");

  /**
   * Deletes pFile, with its content when it is a folder (links are deleted, not followed). Nothing
   * is done when pFile does not exist; a file that cannot be deleted throws.
   */
  public static void deleteFiles(File pFile) throws IOException {
    if (pFile == null) return;
    Path vRoot = pFile.toPath();
    // NOFOLLOW_LINKS makes a broken link count as existing, so it still gets deleted.
    if (!Files.exists(vRoot, LinkOption.NOFOLLOW_LINKS)) return;
    // walkFileTree does not follow links here, so a link to a folder is deleted as a file and its
    // target is left untouched.
    Files.walkFileTree(vRoot, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path pPath, BasicFileAttributes pAttrs) throws IOException {
        Files.deleteIfExists(pPath);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
        // A folder whose listing failed ends the walk with that error before any attempt to delete
        // it.
        if (pExc != null) throw pExc;
        // Runs after the folder's content is gone, since a folder can only be deleted once empty.
        Files.deleteIfExists(pDir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Deletes pFile as deleteFiles does, trying up to pTries times (a file can be locked for a short
   * time), with a pause of 100 ms between the tries. Returns true when pFile no longer exists.
   */
  public static boolean tryDeleteFiles(File pFile, int pTries) {
    if (pFile == null) return true;
    // At least one try is made, even when pTries is 0 or negative.
    for (int i = 0; i < Math.max(pTries, 1); i++) {
      if (i > 0) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // On interrupt the flag is restored and the tries stop. The final check below still
          // reports whether the file is gone.
          break;
        }
      }
      try {
        deleteFiles(pFile);
      } catch (IOException e) {
        // tried again
      }
      // Success is judged by existence, not by exceptions, so a file removed by someone else also
      // counts.
      if (!Files.exists(pFile.toPath(), LinkOption.NOFOLLOW_LINKS)) return true;
    }
    return !Files.exists(pFile.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * Size pBytes as a text: the size is divided by 1024 while it reaches 1024 and a larger unit
   * exists, the number is formatted with pNumberPattern (a DecimalFormat pattern, "#,##0.##" by
   * default) in the language pLanguage, then placed with its unit in pGlobalPattern, where "{0}"
   * is the number and "{1}" the unit ("{0} {1}" by default).
   * <p>
   * pUnits lists the units from the byte up; by default o, Ko, Mo... in French (language "fr..."),
   * B, KB, MB... otherwise. Null for a negative size.
   * </p>
   */
  public static String formatByteSize(long pBytes, String pNumberPattern, String pGlobalPattern, String pLanguage, List<String> pUnits) {
    if (pBytes < 0) return null;
    Locale vLocale = pLanguage != null && !pLanguage.isEmpty() ? Locale.forLanguageTag(pLanguage.replace('_', '-')) : Locale.getDefault();
    List<String> vUnits = pUnits;
    // The test is on the locale's language, so "fr-CA" or "fr_FR" both select the French units.
    if (vUnits == null || vUnits.isEmpty()) vUnits = "fr".equals(vLocale.getLanguage()) ? UNITS_FR : UNITS_EN;
    double vSize = pBytes;
    int vUnit = 0;
    // Example: 1536 bytes gives 1.5 and KB, shown as "1.5 KB". The last unit is never exceeded, so
    // a huge size stays in PB with a large number.
    while (vSize >= 1024 && vUnit < vUnits.size() - 1) {
      vSize /= 1024;
      vUnit++;
    }
    DecimalFormat vFormat = new DecimalFormat(pNumberPattern != null && !pNumberPattern.isEmpty() ? pNumberPattern : "#,##0.##", DecimalFormatSymbols.getInstance(vLocale));
    String vNumber = vFormat.format(vSize);
    String vPattern = pGlobalPattern != null && !pGlobalPattern.isEmpty() ? pGlobalPattern : "{0} {1}";
    // Plain text replacement, so quotes and other braces in the pattern are kept as written.
    return vPattern.replace("{0}", vNumber).replace("{1}", String.valueOf(vUnits.get(vUnit)));
  }
}
