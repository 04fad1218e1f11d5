package eu.velvevo.commons.util.coder;

import java.security.SecureRandom;

/**
 * Random helpers backed by a shared SecureRandom.
 */
public class RandomUtils {

  protected static final char[] BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

  protected static final SecureRandom sRandom = new SecureRandom();

  /**
   * Appends pCount random chars taken from [0-9A-Za-z] to pBuf and returns it.
   */
  public static StringBuilder appendRandomBase62(StringBuilder pBuf, int pCount) {
    for (int i = 0; i < pCount; i++) {
      // nextInt(62) is uniform over the 62 chars, so each char carries about 5.95 bits; 22 chars
      // give about 131 bits.
      pBuf.append(BASE62[sRandom.nextInt(62)]);
    }
    return pBuf;
  }
}
