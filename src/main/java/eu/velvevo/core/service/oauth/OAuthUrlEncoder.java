package eu.velvevo.core.service.oauth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of the OAuth requests (RFC 3986, as OAuth 1.0 signs them): UTF-8, every
 * character but the unreserved ones (letters, digits, '-', '.', '_', '~') encoded, a space as %20.
 */
public class OAuthUrlEncoder {

  /**
   * pValue encoded; null gives an empty string (a parameter without value).
   */
  public static String encode(String pValue) {
    if (pValue == null) return "";
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }
}
