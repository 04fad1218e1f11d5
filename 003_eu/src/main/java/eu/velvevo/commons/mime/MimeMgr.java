package eu.velvevo.commons.mime;

import java.util.ArrayList;

/**
 * Classe utilitaire pour gérer les associations extensions <---> types MIME (content type) <br>
 * <br>
 * TODO retester cette classe
 */
public class MimeMgr {
  /**
   * Built once when the class loads and shared by every caller of getDefaultMimeMgr. An addEntry
   * on it changes lookups for all of them.
   */
  protected static MimeMgr  sDefaultMimeMgr = new MimeMgr().addDefaultEntries();

  /** Retourne le gestionnaire de mimetypes par défaut avec les principales associations */
  public static MimeMgr getDefaultMimeMgr() {
    return sDefaultMimeMgr;
  }

  /**
   * Recupère le charset "charset=xxx" dans la chaine du content type.<br>
   * Cree une String avc le charset recuperé.<br>
   * Geres les cas standards ("charset=utf-8", "charset=iso-8859-1") directement avec des régionMatchs.
   * @param pContentType : Le contenu du Content-Type
   * @return <code>null</code> si pContentType n'est pas renseigné, le charset trouvé sinon.
   * @deprecated Utiliser plutôt la méthode avec paramètre par défaut
   */
  @Deprecated
  public static String extractCharsetFromContentType(String pContentType) {
    return extractCharsetFromContentType(pContentType, null);
  }

  /**
   * Recupère le charset "charset=xxx" dans la chaine du content type.<br>
   * Cree une String avc le charset recuperé.<br>
   * Geres les cas standards ("charset=utf-8", "charset=iso-8859-1") directement avec des régionMatchs.
   * @param pContentType : Le contenu du Content-Type
   * @param pDefault : Le charset par défaut si le charset n'est pas présent dans le ContentType
   * @return <code>pDefault</code> si pContentType n'est pas renseigné ou ne contient pas de charset, le charset trouvé sinon.
   */
  public static String extractCharsetFromContentType(String pContentType, String pDefault) {
    if (pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf("charset=");
      if (vIdx >= 0) {
        // Skip the 8 characters of "charset=" so vIdx points at the value. For example,
        // "text/html; charset=UTF-8" gives 11 + 8 = 19.
        vIdx += 8;
        // The two common charsets are matched by prefix, ignoring case, and returned in lower case
        // without building a substring.
        if (pContentType.regionMatches(true, vIdx, "utf-8", 0, 5)) {
          return "utf-8";
        }
        if (pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10)) {
          return "iso-8859-1";
        }
        // "charset=" at the very end of the string has no value, so the default is returned.
        if (pContentType.length() == vIdx) {
          return pDefault;
        }
        // The value ends at the next space or the next ';', whichever comes first. With neither,
        // it runs to the end of the string.
        int vIdxEnd = pContentType.indexOf(" ", vIdx);
        int vIdxSemi = pContentType.indexOf(";", vIdx);
        if (vIdxEnd < 0 || (vIdxSemi >= 0 && vIdxSemi < vIdxEnd)) {
          vIdxEnd = vIdxSemi;
        }
        if (vIdxEnd < 0) {
          return pContentType.substring(vIdx);
        }
        return pContentType.substring(vIdx, vIdxEnd);
      }
    }
    return pDefault;
  }

  /**
   * Retourne le type mime associé à pContentType ; <br>
   * Methode inverse de buildContentType recuperant le mime seulement de content type (par exemple application/pdf; name="" => application/pdf)
   * @param pContentType
   * @return pContentType sans le suffixe si il est présent pContentType recuperé
   */
  public static String extractMimeFromContentType(String pContentType) {
    if (pContentType != null) {
      int vIdx = -1;
      // Everything before the first ';' is kept unchanged, with no trim: "application/pdf; name=x"
      // gives "application/pdf". A null or parameterless input is returned as is.
      vIdx = pContentType.indexOf(";");
      if (vIdx >= 0) {
        return pContentType.substring(0, vIdx);
      }
    }
    return pContentType;
  }

  /** Retourne l'extension contenue dans une Url, en s'arretant si il y a un '/' apres, exemple : <br>
   * "mmm.jpg" => ".jpg" <br>
   * "monapi/maclasse.do/maction?az/r.jpg" => null <br>
   * "www.toto.com/titi.avi?monparam=kkk" => ".avi" <br>
   * @param pUrl Chemin pour lequel on souhaite recuperer l'extension
   * @return null ou l'extension contenue dans pURL. */
  public static String extractLastExtFromUrl(String pUrl) {
    if (pUrl != null) {
      // Only the part before the query string is searched, so dots in parameters are ignored:
      // "titi.avi?p=k.x" gives ".avi".
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0) {
        vIdxQs = pUrl.length();
      }
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0) {
          // S'il n'y a pas de slash après cette extension on la retourne.
          return pUrl.substring(vIdx, vIdxQs);
        }
      }
    }
    return null;
  }

  /**
   * Same rules as extractLastExtFromUrl, but the dot is dropped: "mmm.jpg" gives "jpg", and "mmm."
   * gives "".
   */
  public static String extractLastExtFromUrlNoPoint(String pUrl) {
    if (pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0) {
        vIdxQs = pUrl.length();
      }
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0) {
          // S'il n'y a pas de slash après cette extension on la retourne.
          return pUrl.substring(vIdx + 1, vIdxQs);
        }
      }
    }
    return null;
  }

  // Construit un content type à partir du type MIME ( avec le charset en optionnel )
  public static String buildContentType(String pMime, String pCharset) {
    // A null or empty charset yields the bare MIME type. pMime is not checked, so a null pMime
    // with a charset gives "null; charset=...".
    if ((pCharset == null) || (pCharset.length() == 0)) return pMime;
    return pMime + "; charset=" + pCharset;
  }

  /**
   * Parallel lists: fExt.get(i) pairs with fMime.get(i), so they must always grow and shrink
   * together.
   */
  protected ArrayList<String> fExt  = new ArrayList<>();
  protected ArrayList<String> fMime = new ArrayList<>();

  // Retourne le l'extension corespondant au contentType
  public String searchExtFromContentType(String pContentType) {
    String vMimeType = extractMimeFromContentType(pContentType);
    // The scan runs from the end, so the pair with the highest index wins. For text/html this
    // returns "htm", not "html". The input is not trimmed, unlike in searchExtFromMime.
    for (int i = fMime.size() - 1; i >= 0; i--) {
      String vMime = fMime.get(i);
      if (vMime.equalsIgnoreCase(vMimeType)) {
        return fExt.get(i);
      }
    }
    return null;
  }

  /// Retourne l'extension corespondant au type MIME
  public String searchExtFromMime(String pMimeType) {
    if (pMimeType != null) {
      String vMimeType = pMimeType.trim();
      for (int i = fMime.size() - 1; i >= 0; i--) {
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(vMimeType)) {
          return fExt.get(i);
        }
      }
    }
    return null;
  }

  /// Retourne le type MIME corespondant à l'extension
  public String searchMimeFromExt(String pExt) {
    // A leading dot is skipped with an offset, so ".PDF" and "pdf" both find application/pdf.
    if (pExt == null || pExt.length() == 0) return null;
    int vOffset = 0;
    int vLenExt = pExt.length();
    if (pExt.charAt(0) == '.') {
      vOffset = 1;
      vLenExt--;
    }

    for (int i = fExt.size() - 1; i >= 0; i--) {
      String vExt = fExt.get(i);
      // Comparing lengths first makes this an exact match, not a prefix match: "do" does not find
      // "doc".
      if (vLenExt == vExt.length() && vExt.regionMatches(true, 0, pExt, vOffset, vExt.length())) {
        return fMime.get(i);
      }
    }
    return null;
  }

  public String searchMimeFromUrl(String pUrl) {
    // Null when the URL has no extension that extractLastExtFromUrl accepts.
    return searchMimeFromExt(extractLastExtFromUrl(pUrl));
  }

  /**
   * With true, the pair is appended and becomes the preferred answer of the backward scans. With
   * false, it is inserted before existing pairs, so earlier pairs keep precedence.
   */
  public void addEntry(String pExt, String pMime, boolean pIsDefaultAssociation) {
    if (!pIsDefaultAssociation) {
      int vOffset = fExt.size();
      for (int i = 0; i < fExt.size(); i++) {
        String vExt = fExt.get(i);
        if (vExt.equalsIgnoreCase(vExt)) {
          vOffset = i;
          break;
        } else {
          String vMime = fMime.get(i);
          if (vMime.equalsIgnoreCase(vMime)) {
            vOffset = i;
            break;
          }
        }
      }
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
    // Non-default because text/plain should map back to "txt", not "dtd" or "java". The same
    // applies to "pps", "svgz" and the text/xml entries below.
    addEntry("dtd", "text/plain", false);
    addEntry("dv", "video/x-dv", true);
    addEntry("dvi", "application/x-dvi", true);
    addEntry("eps", "application/postscript", true);
    addEntry("exe", "application/octet-stream", true);
    addEntry("flv", "video/x-flv", true);
    addEntry("gif", "image/gif", true);
    addEntry("htc", "text/x-component", true);
    addEntry("html", "text/html", true);
    addEntry("htm", "text/html", true);
    addEntry("jar", "application/java-archive", true);
    addEntry("java", "text/plain", false);
    addEntry("jnlp", "application/x-java-jnlp-file", true);
    addEntry("jpeg", "image/jpeg", true);
    addEntry("jpg", "image/jpeg", true);
    // Icônes favicon
    addEntry("ico", "image/x-icon", true);
    // Les scripts
    addEntry("js", "text/javascript", true);
    // Les resultats json
    addEntry("json", "application/json", true);
    addEntry("latex", "application/x-latex", true);
    addEntry("mid", "audio/x-midi", true);
    addEntry("mkv", "video/x-matroska", true);
    addEntry("mov", "video/quicktime", true);
    // m4a : MIME Audio type for MPEG-4 Audio files with AAC-DSI data
    addEntry("m4a", "audio/mp4a-latm", true);
    addEntry("mp3", "audio/mpeg", true);
    addEntry("mp4", "video/mp4", true);
    addEntry("mpg", "video/mpeg", true);
    addEntry("mpeg", "video/mpeg", true);
    addEntry("mml", "text/mathml", true);
    // Open office
    addEntry("odt", "application/vnd.oasis.opendocument.text", true);
    addEntry("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp", "application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg", "application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf", "application/vnd.oasis.opendocument.formula", true);
    // OGG
    addEntry("oga", "audio/ogg", true);
    addEntry("ogg", "application/ogg", true);
    addEntry("ogv", "video/ogg", true);
    // Fichiers PDF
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
    addEntry("rnc", "application/relax-ng-compact-syntax", true);
    addEntry("rng", "text/xml", true);
    addEntry("rtf", "application/rtf", true);
    addEntry("scar", "application/scenari.scar", true);
    addEntry("scwsp", "application/scenari.scwsp", true);
    addEntry("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd", "audio/basic", true);
    addEntry("svg", "image/svg+xml", true);
    addEntry("svgz", "image/svg+xml", false);
    addEntry("svm", "image/x-svm", true);
    addEntry("swf", "application/x-shockwave-flash", true);
    addEntry("tar", "application/x-tar", true);
    addEntry("tex", "application/x-tex", true);
    addEntry("txt", "text/plain", true);
    // Fichiers de descriptions de sous titres
    addEntry("vtt", "text/vtt", true);
    addEntry("wav", "audio/x-wav", true);
    addEntry("webm", "video/webm", true);
    addEntry("wmf", "image/x-wmf", true);
    addEntry("xhtml", "application/xhtml+xml", true);
    addEntry("xls", "application/vnd.ms-excel", true);
    addEntry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
    addEntry("xpi", "application/x-xpinstall", true);
    addEntry("xsl", "text/xml", false);
    // Les fichiers xml binding de plateforme firefox
    addEntry("xbl", "text/xml", false);
    // Les fichiers xml User Interface binding de Firefox
    addEntry("xul", "text/xml", false);
    addEntry("xml", "text/xml", true);
    addEntry("zip", "application/zip", true);
    return this;
  }
}
