package eu.velvevo.core.service.oauth;

import com.velvevo.s.fw.utils.HUrl;

/**
 * Percent-encoding of the OAuth requests (RFC 3986, as OAuth 1.0 signs them): UTF-8, every
 * character but the unreserved ones (letters, digits, '-', '.', '_', '~') encoded, a space as %20.
 */
public class OAuthUrlEncoder {

  /**
   * pValue encoded; null gives an empty string (a parameter without value).
   */
  public static String encode(String pValue) {
    // Null and an empty value both give an empty string, so the two can not be told apart once
    // encoded.
    return pValue == null ? "" : HUrl.encodeParam(pValue, "UTF-8");
  }
}
