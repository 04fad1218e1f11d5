package eu.velvevo.wsp.repos;

/**
 * A source's URI across workspaces: "<wspCd>:<srcUri>", with "@<version>" when a version is given.
 */
public class WspUri {

  public static String buildFullUri(String pWspCd, String pSrcUri, String pVersion) {
    String vUri = pWspCd + ':' + pSrcUri;
    return pVersion == null ? vUri : vUri + '@' + pVersion;
  }

  public static String extractWspCdFromFullRefUri(String pFullUri) {
    // The code ends at the first colon; e.g. "w1:/a/b.xml@3" gives "w1".
    return pFullUri.substring(0, pFullUri.indexOf(':'));
  }

  public static String extractRefUriFromFullRefUri(String pFullUri) {
    // The version starts at the last "@"; e.g. "w1:/a/b.xml@3" gives "/a/b.xml".
    int vEnd = pFullUri.lastIndexOf('@');
    return pFullUri.substring(pFullUri.indexOf(':') + 1, vEnd < 0 ? pFullUri.length() : vEnd);
  }
}
