package eu.velvevo.commons.util.coder;

/**
 * Base64 encoding (RFC 4648). Encoding uses a char map: {@link #MAP_STANDARD} writes '+' and '/'
 * and pads with '='; {@link #MAP_RFC3548_URLSAFE} writes '-' and '_' and does not pad. Decoding
 * accepts both alphabets, skips whitespace and stops at the first '='.
 */
public class Base64 {

  /** Standard alphabet; its 65th char is the padding char. */
  public static final char[] MAP_STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

  /** URL and file name safe alphabet, without padding. */
  public static final char[] MAP_RFC3548_URLSAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  /** Value of each char in either alphabet, -1 for other chars. */
  protected static final byte[] sDecodeMap = new byte[128];

  static {
    // Both alphabets share their first 62 chars, so only '+', '/', '-' and '_' are added on top of
    // them. '=' stays at -1 because decodeToBytes handles it before this lookup.
    java.util.Arrays.fill(sDecodeMap, (byte) -1);
    for (int i = 0; i < 64; i++) {
      sDecodeMap[MAP_STANDARD[i]] = (byte) i;
      sDecodeMap[MAP_RFC3548_URLSAFE[i]] = (byte) i;
    }
  }

  /**
   * Encodes pBytes with the standard alphabet and padding.
   */
  public static char[] encode(byte[] pBytes) {
    return encode(pBytes, 0, pBytes.length, MAP_STANDARD);
  }

  /**
   * Encodes pLen bytes of pBytes from pOffset with the alphabet pMap, padded when pMap has a 65th
   * char.
   */
  public static char[] encode(byte[] pBytes, int pOffset, int pLen, char[] pMap) {
    char[] vOut = new char[encodedLength(pLen, pMap)];
    int vPos = 0;
    int vEnd = pOffset + pLen;
    int i = pOffset;
    // Each full group of 3 bytes is cut into 24 bits, then into four 6-bit indexes into pMap.
    for (; i + 2 < vEnd; i += 3) {
      int v = ((pBytes[i] & 0xFF) << 16) | ((pBytes[i + 1] & 0xFF) << 8) | (pBytes[i + 2] & 0xFF);
      vOut[vPos++] = pMap[(v >>> 18) & 0x3F];
      vOut[vPos++] = pMap[(v >>> 12) & 0x3F];
      vOut[vPos++] = pMap[(v >>> 6) & 0x3F];
      vOut[vPos++] = pMap[v & 0x3F];
    }
    // With 1 or 2 bytes left, 2 or 3 chars are written. For example, 'M' (0x4D) gives "TQ==" with
    // MAP_STANDARD and "TQ" with MAP_RFC3548_URLSAFE.
    int vRest = vEnd - i;
    if (vRest > 0) {
      int v = (pBytes[i] & 0xFF) << 16;
      if (vRest == 2) {
        v |= (pBytes[i + 1] & 0xFF) << 8;
      }
      vOut[vPos++] = pMap[(v >>> 18) & 0x3F];
      vOut[vPos++] = pMap[(v >>> 12) & 0x3F];
      if (vRest == 2) {
        vOut[vPos++] = pMap[(v >>> 6) & 0x3F];
      }
      // Padding happens only when pMap has a 65th char; MAP_RFC3548_URLSAFE has exactly 64, so its
      // output is never padded.
      if (pMap.length > 64) {
        while (vPos < vOut.length) {
          vOut[vPos++] = pMap[64];
        }
      }
    }
    return vOut;
  }

  /**
   * Appends to pOut the encoding of pLen bytes of pBytes from pOffset with the alphabet pMap.
   */
  public static StringBuilder encode(StringBuilder pOut, byte[] pBytes, int pOffset, int pLen, char[] pMap) {
    return pOut.append(encode(pBytes, pOffset, pLen, pMap));
  }

  /**
   * Decodes a Base64 text, in either alphabet, padded or not.
   * @throws IllegalArgumentException on a char outside the alphabets or a truncated last group.
   */
  public static byte[] decodeToBytes(CharSequence pText) {
    int vLen = pText.length();
    // This is an upper bound of 3 bytes per 4 chars, plus slack for an unpadded tail. Whitespace
    // and '=' only make the output shorter, and it is cut to size at the end.
    byte[] vOut = new byte[vLen * 3 / 4 + 3];
    int vPos = 0;
    int vAcc = 0;
    int vBits = 0;
    for (int i = 0; i < vLen; i++) {
      char vC = pText.charAt(i);
      // Everything after the first '=' is ignored, even chars that are not Base64.
      if (vC == '=') {
        break;
      }
      if (vC == ' ' || vC == '\n' || vC == '\r' || vC == '\t') {
        continue;
      }
      // Chars of 128 or more would index past sDecodeMap, so they are rejected here.
      int vVal = vC < 128 ? sDecodeMap[vC] : -1;
      if (vVal < 0) {
        throw new IllegalArgumentException("Illegal base64 character '" + vC + "' at offset " + i);
      }
      // vBits counts the bits not yet written, always 0, 2, 4 or 6. High bits lost from vAcc when
      // it shifts do not matter, because the byte cast keeps only the 8 bits below them.
      vAcc = (vAcc << 6) | vVal;
      vBits += 6;
      if (vBits >= 8) {
        vBits -= 8;
        vOut[vPos++] = (byte) (vAcc >>> vBits);
      }
    }
    // 6 remaining bits cannot hold a byte: the last group had a single char.
    if (vBits >= 6) {
      throw new IllegalArgumentException("Truncated base64 text");
    }
    // The 2 or 4 leftover bits of a tail are dropped without any check, and the array is cut to
    // the bytes written.
    return vPos == vOut.length ? vOut : java.util.Arrays.copyOf(vOut, vPos);
  }

  /**
   * For 5 bytes this gives 8 chars padded and 7 chars unpadded: 4 for the full group, then 2 % 3 +
   * 1 = 3.
   */
  protected static int encodedLength(int pLen, char[] pMap) {
    if (pMap.length > 64) {
      return (pLen + 2) / 3 * 4;
    }
    return pLen / 3 * 4 + (pLen % 3 == 0 ? 0 : pLen % 3 + 1);
  }
}
