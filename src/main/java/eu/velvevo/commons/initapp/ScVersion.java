package eu.velvevo.commons.initapp;

import java.util.Arrays;

/**
 * A dotted version number, e.g. "4.2.1" (major, medium, minor...). A version may be undefined (no
 * number at all): as a bound it bounds nothing.
 * <p>
 * A version with fewer numbers stands for all the versions beginning with them when used as an
 * upper bound: "4.2" contains 4.2.0, 4.2.7...
 */
public class ScVersion implements Comparable<ScVersion> {

  protected int[] fParts;

  /**
   * @param pVersion "4.2.1"; null or empty gives an undefined version. Non-digit characters end a
   *          number ("3.1-beta" gives 3.1).
   */
  public ScVersion(String pVersion) {
    fParts = parse(pVersion);
  }

  public boolean isVersionUndefined() {
    return fParts.length == 0;
  }

  public void setVersionUndefined() {
    fParts = new int[0];
  }

  /**
   * Sets the numbers. A negative number (an absent one, see {@link #getMediumVersion()}) ends the
   * version.
   */
  public void setVersion(int... pParts) {
    int vLen = 0;
    while (vLen < pParts.length && pParts[vLen] >= 0) vLen++;
    fParts = Arrays.copyOf(pParts, vLen);
  }

  /**
   * @return the first number, -1 if undefined.
   */
  public int getMajorVersion() {
    return getPart(0);
  }

  /**
   * @return the second number, -1 if absent.
   */
  public int getMediumVersion() {
    return getPart(1);
  }

  /**
   * Tells whether this version lies between pMin and pMax, both included. An undefined bound (or a
   * null one) does not bound. pMax is compared on its own numbers only, so pMax "4.2" accepts
   * "4.2.9".
   */
  public boolean isContainedIn(ScVersion pMax, ScVersion pMin) {
    if (pMax != null && !pMax.isVersionUndefined()) {
      int[] vMax = pMax.fParts;
      // The version is cut to pMax's length: with pMax 4.2, version 4.2.9 is compared as 4.2 and
      // passes.
      if (compareParts(Arrays.copyOf(fParts, Math.min(fParts.length, vMax.length)), vMax) > 0) return false;
    }
    if (pMin != null && !pMin.isVersionUndefined()) {
      // pMin is compared in full, with missing numbers counted as 0, so 4.2 lies within pMin
      // 4.2.0.
      if (compareParts(fParts, pMin.fParts) < 0) return false;
    }
    return true;
  }

  /**
   * Compares number by number, a missing number counting as 0 ("4.2" equals "4.2.0"). An undefined
   * version comes first.
   */
  @Override
  public int compareTo(ScVersion pOther) {
    if (isVersionUndefined() || pOther.isVersionUndefined()) {
      // An undefined version sorts before any defined one, and two undefined versions compare
      // equal.
      return Boolean.compare(!isVersionUndefined(), !pOther.isVersionUndefined());
    }
    return compareParts(fParts, pOther.fParts);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ScVersion && compareTo((ScVersion) pObj) == 0;
  }

  @Override
  public int hashCode() {
    int vLen = fParts.length;
    while (vLen > 0 && fParts[vLen - 1] == 0) vLen--;
    return Arrays.hashCode(Arrays.copyOf(fParts, vLen));
  }

  /**
   * "4.2.1", or "" if undefined.
   */
  @Override
  public String toString() {
    StringBuilder vSb = new StringBuilder();
    for (int i = 0; i < fParts.length; i++) {
      if (i > 0) vSb.append('.');
      vSb.append(fParts[i]);
    }
    return vSb.toString();
  }

  protected int getPart(int pIndex) {
    return pIndex < fParts.length ? fParts[pIndex] : -1;
  }

  protected static int compareParts(int[] p1, int[] p2) {
    int vLen = Math.max(p1.length, p2.length);
    for (int i = 0; i < vLen; i++) {
      int v1 = i < p1.length ? p1[i] : 0;
      int v2 = i < p2.length ? p2[i] : 0;
      if (v1 != v2) return v1 < v2 ? -1 : 1;
    }
    return 0;
  }

  protected static int[] parse(String pVersion) {
    if (pVersion == null) return new int[0];
    String vVersion = pVersion.trim();
    if (vVersion.length() == 0) return new int[0];
    // split drops trailing empty tokens. An empty token inside ("4..2") stops parsing at 4.
    String[] vTokens = vVersion.split("\\.");
    int[] vParts = new int[vTokens.length];
    int vCount = 0;
    for (String vToken : vTokens) {
      int vEnd = 0;
      while (vEnd < vToken.length() && Character.isDigit(vToken.charAt(vEnd))) vEnd++;
      // A token starting with a non-digit ends parsing: "4.x.1" gives 4.
      if (vEnd == 0) break;
      // A digit run too long for an int throws NumberFormatException.
      vParts[vCount++] = Integer.parseInt(vToken.substring(0, vEnd));
      // When digits are followed by other characters, the number is kept and parsing stops:
      // "3.1-beta.2" gives 3.1.
      if (vEnd < vToken.length()) break;
    }
    return Arrays.copyOf(vParts, vCount);
  }

}
