package com.velvevo.s.fw.utils;

import java.text.Normalizer;

/**
 * Helpers on CharSequences.
 */
public class HCharSeqUtil {

  /**
   * Compares the chars of two sequences; two nulls are equal.
   */
  public static boolean equals(CharSequence pSeq1, CharSequence pSeq2) {
    // The same reference, two nulls included, is equal without reading any char.
    if (pSeq1 == pSeq2) return true;
    if (pSeq1 == null || pSeq2 == null) return false;
    int vLen = pSeq1.length();
    if (vLen != pSeq2.length()) return false;
    for (int i = 0; i < vLen; i++) {
      if (pSeq1.charAt(i) != pSeq2.charAt(i)) return false;
    }
    return true;
  }

  /**
   * Turns a text into a name usable as a file name on any system: accents are removed, and every
   * char other than an ASCII letter, a digit, '.', '-' or '_' becomes '_'. "Été 2024/v2" gives
   * "Ete_2024_v2".
   *
   * @throws IllegalArgumentException for null or empty text.
   */
  public static CharSequence stringForFileName(CharSequence pString) {
    if (pString == null || pString.length() == 0) throw new IllegalArgumentException("No text to make a file name");
    // NFD splits an accented letter into its base letter and a combining mark, so "É" becomes "E"
    // plus a mark that is skipped below.
    String vDecomposed = Normalizer.normalize(pString, Normalizer.Form.NFD);
    StringBuilder vResult = new StringBuilder(vDecomposed.length());
    for (int i = 0; i < vDecomposed.length(); i++) {
      char vChar = vDecomposed.charAt(i);
      if (Character.getType(vChar) == Character.NON_SPACING_MARK) continue;
      // Letters with no decomposition, such as non-Latin ones, fall here and become '_'.
      if ((vChar >= 'a' && vChar <= 'z') || (vChar >= 'A' && vChar <= 'Z') || (vChar >= '0' && vChar <= '9') || vChar == '.' || vChar == '-' || vChar == '_') {
        vResult.append(vChar);
      } else {
        vResult.append('_');
      }
    }
    // The result is a StringBuilder; call toString for an immutable value.
    return vResult;
  }

}
