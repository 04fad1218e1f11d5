/*
 * Maps file extensions to MIME types and back through two parallel lists, where index i of fExt
 * pairs with index i of fMime. Static helpers cut a Content-Type header or a URL into its parts.
 * Every lookup scans the lists from the end, so among entries sharing an extension or a type, the
 * one nearest the end wins. addEntry relies on that order: a default association is appended, and
 * a non-default one is inserted before the first entry sharing its extension or type, so lookups
 * find the default first. A shared instance holding the built-in table is created when the class
 * loads.
 */
package eu.velvevo.commons.mime;

import java.util.ArrayList;

public class MimeMgr {

  /**
   * Built once at class load; addEntry calls on the instance returned by getDefaultMimeMgr change
   * it for every caller.
   */
  protected static MimeMgr sDefaultMimeMgr = new MimeMgr().addDefaultEntries();

  /**
   * Extensions without a leading dot; must stay the same size as fMime, which addEntry keeps by
   * inserting into both at one index.
   */
  protected ArrayList<String> fExt = new ArrayList<>();

  protected ArrayList<String> fMime = new ArrayList<>();

  public static MimeMgr getDefaultMimeMgr() {
    return sDefaultMimeMgr;
  }

  /**
   * @deprecated pensez à extraire le charset depuis la réponse HTTP avant d'extraire le type MIME.
   *             <br>
   *             Ou utilisez l'autre méthode fournie.
   */
  @Deprecated
  public static String extractCharsetFromContentType(String pContentType) {
    return extractCharsetFromContentType(pContentType, null);
  }

  /**
   * Looks for the exact lowercase text "charset=", then skips its 8 characters. utf-8 and
   * iso-8859-1 are matched in any case and returned lowercase, so "text/html; charset=UTF-8" gives
   * "utf-8". Other values run up to the first space or semicolon, whichever comes first, so
   * "text/plain; charset=windows-1252; q=1" gives "windows-1252". A null input, no "charset=", or
   * nothing after it gives pDefault.
   */
  public static String extractCharsetFromContentType(String pContentType, String pDefault) {
    if (pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf("charset=");
      if (vIdx >= 0) {
        vIdx += 8;
        if (pContentType.regionMatches(true, vIdx, "utf-8", 0, 5))
          return "utf-8";
        if (pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10))
          return "iso-8859-1";
        if (pContentType.length() == vIdx)
          return pDefault;
        int vIdxEnd = pContentType.indexOf(" ", vIdx);
        int vIdxSemi = pContentType.indexOf(";", vIdx);
        if (vIdxEnd < 0 || (vIdxSemi >= 0 && vIdxSemi < vIdxEnd))
          vIdxEnd = vIdxSemi;
        if (vIdxEnd < 0)
          return pContentType.substring(vIdx);
        return pContentType.substring(vIdx, vIdxEnd);
      }
    }
    return pDefault;
  }


  public static String extractMimeFromContentType(String pContentType) {
    if (pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf(";");
      // Returns everything before the first semicolon, untrimmed, so "text/html ; charset=x" gives
      // "text/html " with its trailing space. Input with no semicolon, or null, is returned as is.
      if (vIdx >= 0)
        return pContentType.substring(0, vIdx);
    }
    return pContentType;
  }

  public static String extractLastExtFromUrl(String pUrl) {
    if (pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0)
        vIdxQs = pUrl.length();
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        // on verifie qu'il n'y a pas un slash (pour éviter un "." dans un nom de répertoire de l'url
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0) {
          return pUrl.substring(vIdx, vIdxQs);
        }
      }
    }
    return null;
  }

  public static String extractLastExtFromUrlNoPoint(String pUrl) {
    if (pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0)
        vIdxQs = pUrl.length();
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        // on verifie qu'il n'y a pas un slash (pour éviter un "." dans un nom de répertoire de l'url
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0) {
          // Same rule as extractLastExtFromUrl, but without the dot: "d.png" gives "png".
          return pUrl.substring(vIdx + 1, vIdxQs);
        }
      }
    }
    return null;
  }

  public static String buildContentType(String pMime, String pCharset) {
    // A null or empty charset returns pMime alone; otherwise ("text/html", "utf-8") gives
    // "text/html; charset=utf-8".
    if (pCharset == null || pCharset.length() == 0)
      return pMime;
    return pMime + "; charset=" + pCharset;
  }

  public String searchExtFromContentType(String pContentType) {
    // The type part is compared without trimming, unlike in searchExtFromMime; a null Content-Type
    // matches nothing and gives null.
    String vMimeType = extractMimeFromContentType(pContentType);
    for (int i = fMime.size() - 1; i >= 0; i--) {
      String vMime = fMime.get(i);
      if (vMime.equalsIgnoreCase(vMimeType))
        return fExt.get(i);
    }
    return null;
  }

  public String searchExtFromMime(String pMimeType) {
    if (pMimeType != null) {
      String vMimeType = pMimeType.trim();
      for (int i = fMime.size() - 1; i >= 0; i--) {
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(vMimeType))
          return fExt.get(i);
      }
    }
    return null;
  }

  public String searchMimeFromExt(String pExt) {
    if (pExt == null || pExt.length() == 0)
      return null;
    int vOffset = 0;
    int vLenExt = pExt.length();
    // One leading dot is skipped, so ".PNG" and "png" both give "image/png". Checking the length
    // first makes regionMatches a whole-string, case-insensitive compare. "." alone has length 0
    // and matches nothing.
    if (pExt.charAt(0) == '.') {
      vOffset = 1;
      vLenExt--;
    }
    for (int i = fExt.size() - 1; i >= 0; i--) {
      String vExt = fExt.get(i);
      if (vLenExt == vExt.length()) {
        if (vExt.regionMatches(true, 0, pExt, vOffset, vExt.length()))
          return fMime.get(i);
      }
    }
    return null;
  }

  public String searchMimeFromUrl(String pUrl) {
    return searchMimeFromExt(extractLastExtFromUrl(pUrl));
  }

  public void addEntry(String pExt, String pMime, boolean pIsDefaultAssociation) {
    if (!pIsDefaultAssociation) {
      // The start value makes an entry that matches nothing get appended. Otherwise the insertion
      // point is the first index where the extension or the type already appears, checked in that
      // order at each index.
      int vOffset = fExt.size();
      for (int i = 0; i < fExt.size(); i++) {
        String vExt = fExt.get(i);
        if (vExt.equalsIgnoreCase(pExt)) { // si l'extension est déjà présente
          vOffset = i;
          break;
        }
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(pMime)) { // ou si le type est déjà présent
          vOffset = i;
          break;
        }
      }
      // Inserting at one index in both lists shifts the earlier match one place later, keeping
      // pairs aligned and the default nearer the end.
      fExt.add(vOffset, pExt);
      fMime.add(vOffset, pMime);
    } else {
      fExt.add(pExt);
      fMime.add(pMime);
    }
  }

  public MimeMgr addDefaultEntries() {
    addEntry("avi", "video/x-msvideo", true);
    addEntry("bin", "application/octet-stream", true);
    addEntry("bmp", "image/bmp", true);
    addEntry("cer", "application/x-x509-ca-cert", true);
    addEntry("class", "application/java", true);
    addEntry("css", "text/css", true);
    addEntry("dcr", "application/x-director", true);
    addEntry("doc", "application/msword", true);
    addEntry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
    addEntry("dtd", "text/plain", false);
    addEntry("dv", "video/x-dv", true);
    addEntry("dvi", "application/x-dvi", true);
    addEntry("eps", "application/postscript", true);
    addEntry("exe", "application/octet-stream", true);
    addEntry("flv", "video/x-flv", true);
    addEntry("gif", "image/gif", true);
    addEntry("htc", "text/x-component", true);
    addEntry("html", "text/html", true);
    // Both entries are defaults, so the later one wins: searchExtFromMime("text/html") gives
    // "htm", not "html".
    addEntry("htm", "text/html", true);
    addEntry("jar", "application/java-archive", true);
    addEntry("java", "text/plain", false);
    addEntry("jnlp", "application/x-java-jnlp-file", true);
    addEntry("jpeg", "image/jpeg", true);
    addEntry("jpg", "image/jpeg", true);
    addEntry("ico", "image/x-icon", true);
    addEntry("js", "text/javascript", true);
    addEntry("json", "application/json", true);
    addEntry("latex", "application/x-latex", true);
    addEntry("mid", "audio/x-midi", true);
    addEntry("mkv", "video/x-matroska", true);
    addEntry("mov", "video/quicktime", true);
    addEntry("m4a", "audio/mp4a-latm", true);
    addEntry("mp3", "audio/mpeg", true);
    addEntry("mp4", "video/mp4", true);
    addEntry("mpg", "video/mpeg", true);
    addEntry("mpeg", "video/mpeg", true);
    addEntry("mml", "text/mathml", true);
    addEntry("odt", "application/vnd.oasis.opendocument.text", true);
    addEntry("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp", "application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg", "application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf", "application/vnd.oasis.opendocument.formula", true);
    addEntry("oga", "audio/ogg", true);
    addEntry("ogg", "application/ogg", true);
    addEntry("ogv", "video/ogg", true);
    addEntry("pdf", "application/pdf", true);
    addEntry("pic", "image/pict", true);
    addEntry("png", "image/png", true);
    addEntry("pps", "application/vnd.ms-powerpoint", false);
    addEntry("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", true);
    addEntry("ppt", "application/vnd.ms-powerpoint", true);
    addEntry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", true);
    addEntry("ps", "application/postscript", true);
    addEntry("qt", "video/quicktime", true);
    addEntry("qti", "image/x-quicktime", true);
    addEntry("rm", "application/vnd.rn-realmedia", true);
    addEntry("rtf", "application/rtf", true);
    addEntry("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd", "audio/basic", true);
    addEntry("svg", "image/svg+xml", true);
    // A non-default entry: "svg" already has this type, so "svgz" is inserted at svg's index, and
    // searchExtFromMime("image/svg+xml") still finds "svg".
    addEntry("svgz", "image/svg+xml", false);
    addEntry("svm", "image/x-svm", true);
    addEntry("swf", "application/x-shockwave-flash", true);
    addEntry("tar", "application/x-tar", true);
    addEntry("tex", "application/x-tex", true);
    // Appended after the non-default "dtd" and "java" entries, so searchExtFromMime("text/plain")
    // returns "txt".
    addEntry("txt", "text/plain", true);
    addEntry("wav", "audio/x-wav", true);
    addEntry("webm", "video/webm", true);
    addEntry("wmf", "image/x-wmf", true);
    addEntry("xhtml", "application/xhtml+xml", true);
    addEntry("xls", "application/vnd.ms-excel", true);
    addEntry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
    addEntry("xpi", "application/x-xpinstall", true);
    addEntry("xsl", "text/xml", false);
    addEntry("xbl", "text/xml", false);
    addEntry("xul", "text/xml", false);
    addEntry("xml", "text/xml", true);
    addEntry("zip", "application/zip", true);
    return this;
  }
}
