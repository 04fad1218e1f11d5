package com.velvevo.s.fw.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * URL encoding and URL parts.
 * <p>
 * Encodings write the chars outside the kept set as %XX of their bytes in the given charset:
 * <ul>
 * <li>a parameter (encodeParam): only the unreserved chars A-Z a-z 0-9 - _ . ~ are kept;</li>
 * <li>a path (encodeUrl): '/' is kept too;</li>
 * <li>a whole URL or path with a query (encodeQueryString): all the URL syntax chars
 * ; / ? : @ &amp; = + $ , # are kept too, so that only spaces, non-ASCII chars and other chars not
 * allowed in a URL are encoded.</li>
 * </ul>
 * Decoding (decodeURI) turns every %XX back and leaves '+' as is.
 */
public class HUrl {

  /**
   * '%' is not kept, so an existing %XX in the URL is encoded again as %25XX.
   */
  protected static final String RESERVED_URL = ";/?:@&=+$,#";

  /**
   * Encodes a query parameter name or value.
   */
  public static String encodeParam(String pValue, String pCharset) {
    return hEncodeParam(pValue, pCharset);
  }

  /**
   * Encodes a query parameter name or value.
   */
  public static String hEncodeParam(CharSequence pValue, String pCharset) {
    if (pValue == null) return null;
    StringBuilder vSb = new StringBuilder(pValue.length() + 16);
    encode(pValue, Charset.forName(pCharset), "", vSb);
    return vSb.toString();
  }

  /**
   * Encodes a query parameter name or value in UTF-8, appended to pOut.
   *
   * @return pOut
   */
  public static Appendable encodeParamTo(CharSequence pValue, Appendable pOut) {
    encode(pValue, StandardCharsets.UTF_8, "", pOut);
    return pOut;
  }

  /**
   * Encodes a path, keeping its '/'.
   */
  public static String encodeUrl(String pPath, String pCharset) {
    if (pPath == null) return null;
    StringBuilder vSb = new StringBuilder(pPath.length() + 16);
    encode(pPath, Charset.forName(pCharset), "/", vSb);
    return vSb.toString();
  }

  /**
   * Encodes a path in UTF-8, keeping its '/'.
   */
  public static String encodeUrl2(String pPath) {
    return encodeUrl(pPath, "UTF-8");
  }

  /**
   * Encodes the chars not allowed in a URL, keeping its syntax (path, query, fragment).
   */
  public static String encodeQueryString(String pUrl, String pCharset) {
    if (pUrl == null) return null;
    StringBuilder vSb = new StringBuilder(pUrl.length() + 16);
    encode(pUrl, Charset.forName(pCharset), RESERVED_URL, vSb);
    return vSb.toString();
  }

  /**
   * Same as {@link #encodeQueryString(String, String)}.
   */
  public static String hEncodeUrlQueryString(String pUrl, String pCharset) {
    return encodeQueryString(pUrl, pCharset);
  }

  /**
   * Decodes the %XX sequences (bytes in pCharset). A '%' not followed by two hex digits is kept.
   */
  public static String decodeURI(String pValue, String pCharset) {
    if (pValue == null) return null;
    int vPercent = pValue.indexOf('%');
    if (vPercent < 0) return pValue;
    // A null charset means UTF-8.
    Charset vCharset = pCharset != null ? Charset.forName(pCharset) : StandardCharsets.UTF_8;
    StringBuilder vSb = new StringBuilder(pValue.length());
    // Chars before the first '%' are copied as they are.
    vSb.append(pValue, 0, vPercent);
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    int i = vPercent;
    int vLen = pValue.length();
    while (i < vLen) {
      char vChar = pValue.charAt(i);
      // i + 2 < vLen ensures both hex digits exist; otherwise the '%' is copied, so "100%" stays
      // "100%".
      if (vChar == '%' && i + 2 < vLen && hexValue(pValue.charAt(i + 1)) >= 0 && hexValue(pValue.charAt(i + 2)) >= 0) {
        vBytes.reset();
        // Consecutive %XX are gathered into one byte array before decoding, so "%C3%A9" in UTF-8
        // gives one char, not two.
        while (i + 2 < vLen && pValue.charAt(i) == '%' && hexValue(pValue.charAt(i + 1)) >= 0 && hexValue(pValue.charAt(i + 2)) >= 0) {
          // "%2F" gives 2 * 16 + 15 = 47.
          vBytes.write(hexValue(pValue.charAt(i + 1)) * 16 + hexValue(pValue.charAt(i + 2)));
          i += 3;
        }
        // Bytes invalid in the charset become replacement chars; this does not throw.
        vSb.append(new String(vBytes.toByteArray(), vCharset));
      } else {
        vSb.append(vChar);
        i++;
      }
    }
    return vSb.toString();
  }

  /**
   * "scheme://host[:port]" of a URL, in lower case, without the port when it is the default one of
   * the scheme. Example: "HTTPS://Example.com:443/a" gives "https://example.com".
   */
  public static String extractOrigin(String pUrl) {
    if (pUrl == null) return null;
    URI vUri = URI.create(pUrl.trim());
    // The URL must have a scheme and a host: for a relative one getScheme() or getHost() is null
    // and this line throws.
    String vScheme = vUri.getScheme().toLowerCase(Locale.ROOT);
    StringBuilder vSb = new StringBuilder(vScheme).append("://").append(vUri.getHost().toLowerCase(Locale.ROOT));
    int vPort = vUri.getPort();
    if (vPort >= 0 && vPort != defaultPort(vScheme)) vSb.append(':').append(vPort);
    return vSb.toString();
  }

  /**
   * Host of a URL, e.g. "www.example.com" for "http://www.example.com:8080/a".
   *
   * @param pWithoutPort false to add ":port" when the URL gives one.
   */
  public static String extractDomain(String pUrl, boolean pWithoutPort) {
    if (pUrl == null) return null;
    URI vUri = URI.create(pUrl.trim());
    String vHost = vUri.getHost();
    // A URL without a host, such as a relative one, gives null instead of throwing.
    if (vHost == null) return null;
    if (!pWithoutPort && vUri.getPort() >= 0) return vHost + ':' + vUri.getPort();
    return vHost;
  }

  /**
   * Path of a URL, as written (encoded), without query nor fragment: "/a/b" for
   * "http://h/a/b?x=1"; "" when the URL has no path.
   */
  public static String extractPath(String pUrl) {
    if (pUrl == null) return null;
    String vPath = URI.create(pUrl.trim()).getRawPath();
    return vPath != null ? vPath : "";
  }

  /**
   * Value of a Content-Disposition header naming a file: "attachment" (or "inline") with the name
   * as an ASCII fallback and as UTF-8 (RFC 6266).
   */
  public static String buildContentDispositionHeader(String pFileName, boolean pAttachment) {
    StringBuilder vSb = new StringBuilder(pAttachment ? "attachment" : "inline");
    if (pFileName != null) {
      vSb.append("; filename=\"");
      for (int i = 0; i < pFileName.length(); i++) {
        char vChar = pFileName.charAt(i);
        // Control chars, non-ASCII chars, '"' and '\\' would break the quoted value; they become
        // '_', so "é.pdf" gives "_.pdf".
        if (vChar < 0x20 || vChar > 0x7E || vChar == '"' || vChar == '\\') vSb.append('_');
        else vSb.append(vChar);
      }
      // filename* carries the full name, encoded with only the unreserved chars kept.
      vSb.append("\"; filename*=UTF-8''").append(hEncodeParam(pFileName, "UTF-8"));
    }
    return vSb.toString();
  }

  /**
   * Matches lower-case scheme names only; extractOrigin lowers the scheme first.
   */
  protected static int defaultPort(String pScheme) {
    switch (pScheme) {
      case "http":
      case "ws":
        return 80;
      case "https":
      case "wss":
        return 443;
      default:
        // -1 never equals a port found, so the port of any other scheme is kept.
        return -1;
    }
  }

  protected static int hexValue(char pChar) {
    return Character.digit(pChar, 16);
  }

  protected static void encode(CharSequence pValue, Charset pCharset, String pKept, Appendable pOut) {
    try {
      int vLen = pValue.length();
      for (int i = 0; i < vLen; i++) {
        char vChar = pValue.charAt(i);
        // pKept holds the extra chars to keep: "" for a parameter, "/" for a path, RESERVED_URL
        // for a whole URL.
        if ((vChar >= 'a' && vChar <= 'z') || (vChar >= 'A' && vChar <= 'Z') || (vChar >= '0' && vChar <= '9') || vChar == '-' || vChar == '_' || vChar == '.' || vChar == '~' || pKept.indexOf(vChar) >= 0) {
          pOut.append(vChar);
        } else {
          int vEnd = i + 1;
          // A surrogate pair is encoded as one code point (4 bytes in UTF-8); a lone surrogate is
          // encoded alone and the charset replaces it.
          if (Character.isHighSurrogate(vChar) && vEnd < vLen && Character.isLowSurrogate(pValue.charAt(vEnd))) vEnd++;
          for (byte vByte : pValue.subSequence(i, vEnd).toString().getBytes(pCharset)) {
            // The byte is signed; masking with 0xF after the shift keeps 4 bits, so 0xC3 gives
            // "%C3" and no negative digit.
            pOut.append('%').append(Character.toUpperCase(Character.forDigit((vByte >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(vByte & 0xF, 16)));
          }
          // Skips the low surrogate already encoded.
          i = vEnd - 1;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
