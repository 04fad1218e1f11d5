package com.velvevo.s.fw.utils;

/**
 * A CharSequence showing a segment of another one, without copy: the fLength chars from fStart of
 * fSubCharSeq. The segment can be moved along its sequence.
 */
public class CharSeqSegment implements CharSequence {

  protected CharSequence fSubCharSeq;

  protected int fStart;

  protected int fLength;

  /**
   * Shows pSubCharSeq from pStart (included) to pEnd (excluded).
   */
  public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
    fSubCharSeq = pSubCharSeq;
    fStart = pStart;
    // pEnd is excluded, so reset(s, 2, 5) shows the 3 chars at indexes 2, 3 and 4 of s.
    fLength = pEnd - pStart;
  }

  public void setSegment(int pStart, int pLength) {
    fStart = pStart;
    fLength = pLength;
  }

  /**
   * Moves the start, keeping the length.
   */
  public void setStart(int pStart) {
    fStart = pStart;
  }

  public int getStart() {
    return fStart;
  }

  public CharSequence getSubCharSequence() {
    return fSubCharSeq;
  }

  @Override
  public int length() {
    return fLength;
  }

  @Override
  public char charAt(int pIndex) {
    // The index is checked against the segment, so chars of the wrapped sequence beyond fLength
    // are refused.
    if (pIndex < 0 || pIndex >= fLength) throw new IndexOutOfBoundsException(pIndex);
    return fSubCharSeq.charAt(fStart + pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    if (pStart < 0 || pEnd > fLength || pStart > pEnd) throw new IndexOutOfBoundsException("[" + pStart + ", " + pEnd + "[ out of " + fLength);
    return fSubCharSeq.subSequence(fStart + pStart, fStart + pEnd);
  }

  @Override
  public String toString() {
    // An empty segment returns without reading fSubCharSeq, which may still be null before any
    // reset.
    return fLength == 0 ? "" : fSubCharSeq.subSequence(fStart, fStart + fLength).toString();
  }

}
