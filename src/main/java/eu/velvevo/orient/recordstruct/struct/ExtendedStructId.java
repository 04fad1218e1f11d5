package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;

/**
 * Extended id of a struct: 1 to 5 bytes written after one of the core ids 251 (1 byte) to 255 (5
 * bytes). Ids are written with each value, so they must never change once data exist.
 */
public final class ExtendedStructId {

  protected final byte[] fParts;
  /**
   * Computed once from the bytes, matching equals, which compares the same bytes.
   */
  protected final int fHash;

  /**
   * One-byte id; pId must fit in a byte, signed (-128..127) or not (0..255).
   */
  public ExtendedStructId(int pId) {
    this(checkByte(pId));
  }

  public ExtendedStructId(byte pPart1) {
    this(new byte[] {pPart1});
  }

  public ExtendedStructId(byte pPart1, byte pPart2) {
    this(new byte[] {pPart1, pPart2});
  }

  public ExtendedStructId(byte pPart1, byte pPart2, byte pPart3) {
    this(new byte[] {pPart1, pPart2, pPart3});
  }

  public ExtendedStructId(byte pPart1, byte pPart2, byte pPart3, byte pPart4) {
    this(new byte[] {pPart1, pPart2, pPart3, pPart4});
  }

  public ExtendedStructId(byte pPart1, byte pPart2, byte pPart3, byte pPart4, byte pPart5) {
    this(new byte[] {pPart1, pPart2, pPart3, pPart4, pPart5});
  }

  protected ExtendedStructId(byte[] pParts) {
    // Fewer than 1 or more than 5 bytes cannot be written after a core id.
    if(pParts.length < 1 || pParts.length > 5) throw new ScException("Extended struct id length must be 1 to 5: " + pParts.length);
    fParts = pParts;
    fHash = Arrays.hashCode(pParts);
  }

  /**
   * Parses the form given by {@link #toString()}: bytes joined by '-'.
   */
  public static ExtendedStructId parse(String pId) {
    // A '-' right after a digit separates two bytes; any other '-' is a sign: "5--1" is 5 then -1.
    java.util.ArrayList<Integer> vValues = new java.util.ArrayList<>(5);
    int vStart = 0;
    // i == length closes the last number. Starting at 1 lets a leading '-' be a sign.
    for(int i = 1; i <= pId.length(); i++) {
      if(i == pId.length() || (pId.charAt(i) == '-' && Character.isDigit(pId.charAt(i - 1)))) {
        // An empty piece throws NumberFormatException. For example, "5-" gives "5" then "".
        vValues.add(Integer.parseInt(pId.substring(vStart, i).trim()));
        vStart = i + 1;
      }
    }
    byte[] vBytes = new byte[vValues.size()];
    for(int i = 0; i < vBytes.length; i++) {
      vBytes[i] = checkByte(vValues.get(i));
    }
    return new ExtendedStructId(vBytes);
  }

  protected static byte checkByte(int pId) {
    // Both ranges are accepted, so 200 and -56 give the same byte.
    if(pId < -128 || pId > 255) throw new ScException("Extended struct id out of a byte: " + pId);
    return (byte) pId;
  }

  public int getExtendedIdLength() {
    return fParts.length;
  }

  public byte getPart(int pIndex) {
    return fParts[pIndex];
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ExtendedStructId && Arrays.equals(fParts, ((ExtendedStructId) pObj).fParts);
  }

  @Override
  public int hashCode() {
    return fHash;
  }

  @Override
  public String toString() {
    StringBuilder vSb = new StringBuilder();
    for(int i = 0; i < fParts.length; i++) {
      if(i > 0) vSb.append('-');
      // Bytes print signed: a part given as 200 prints -56, and parse reads that back to the same
      // byte.
      vSb.append(fParts[i]);
    }
    return vSb.toString();
  }
}
