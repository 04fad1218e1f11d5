/*
 * Views a range of a char array as a CharSequence without copying. charAt reads through the
 * offset, subSequence builds another view on the same array, and only toString copies the chars.
 */
package eu.velvevo.commons.util.lang;

/**
 * CharSequence over a part of a char array, without copy: changes to the array are seen.
 */
public class CharSeq implements CharSequence {

  protected final char[] fChars;
  protected final int fOffset;
  protected final int fLength;

  /**
   * The pLength chars of pChars from pOffset.
   */
  public CharSeq(char[] pChars, int pOffset, int pLength) {
    // Rejects negative values and ranges past the array end: offset 3 and length 5 on a 6-char
    // array give 8 > 6, which throws.
    if (pOffset < 0 || pLength < 0 || pOffset + pLength > pChars.length) throw new IndexOutOfBoundsException("offset " + pOffset + ", length " + pLength + ", array length " + pChars.length);
    fChars = pChars;
    fOffset = pOffset;
    fLength = pLength;
  }

  @Override
  public int length() {
    return fLength;
  }

  @Override
  public char charAt(int pIndex) {
    if (pIndex < 0 || pIndex >= fLength) throw new IndexOutOfBoundsException("index " + pIndex + ", length " + fLength);
    return fChars[fOffset + pIndex];
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    if (pStart < 0 || pEnd > fLength || pStart > pEnd) throw new IndexOutOfBoundsException("start " + pStart + ", end " + pEnd + ", length " + fLength);
    // Offsets add up: start 2 of a view at offset 3 reads from array index 5.
    return new CharSeq(fChars, fOffset + pStart, pEnd - pStart);
  }

  @Override
  public String toString() {
    return new String(fChars, fOffset, fLength);
  }
}
