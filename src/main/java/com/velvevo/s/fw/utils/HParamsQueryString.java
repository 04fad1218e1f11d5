package com.velvevo.s.fw.utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a query string (or of a x-www-form-urlencoded body), in order, a name possibly
 * given several times. Names and values are kept decoded; {@link #toString()} encodes them (UTF-8).
 * Parsing decodes "%XX" (UTF-8) and '+' as a space.
 */
public class HParamsQueryString {

  /**
   * Names and values, alternately.
   */
  protected final List<String> fParams = new ArrayList<>();

  public HParamsQueryString() {
  }

  /**
   * @param pQueryString encoded parameters "a=1&amp;b=2", or null for none.
   */
  public HParamsQueryString(String pQueryString) {
    parse(pQueryString, fParams);
  }

  /**
   * Adds a parameter, after those already there.
   */
  public void hAddParam(String pName, String pValue) {
    fParams.add(pName);
    fParams.add(pValue);
  }

  /**
   * Gives this value to the parameter: it replaces the first value of that name and the others are
   * removed; the parameter is added if absent.
   */
  public void setParam(String pName, String pValue) {
    boolean vSet = false;
    // Steps over name/value pairs by 2, except after a removal, when the next pair has shifted
    // into i.
    for (int i = 0; i < fParams.size(); ) {
      if (fParams.get(i).equals(pName)) {
        if (!vSet) {
          fParams.set(i + 1, pValue);
          vSet = true;
        } else {
          // Removing twice at i drops the name, then its value, which has shifted into i.
          fParams.remove(i);
          fParams.remove(i);
          continue;
        }
      }
      i += 2;
    }
    if (!vSet) hAddParam(pName, pValue);
  }

  public boolean isEmpty() {
    return fParams.isEmpty();
  }

  /**
   * Appends the encoded parameters "a=1&amp;b=2" (a null value gives "a").
   *
   * @return pOut
   */
  public Appendable appendTo(Appendable pOut) {
    try {
      for (int i = 0; i < fParams.size(); i += 2) {
        // '&' goes only between parameters, so an empty list appends nothing.
        if (i > 0) pOut.append('&');
        HUrl.encodeParamTo(fParams.get(i), pOut);
        String vValue = fParams.get(i + 1);
        if (vValue != null) {
          pOut.append('=');
          HUrl.encodeParamTo(vValue, pOut);
        }
      }
      return pOut;
    } catch (IOException e) {
      // IOException comes only from the Appendable; a StringBuilder never throws it.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return appendTo(new StringBuilder()).toString();
  }

  /**
   * Decodes a query string into a map: name -> its values, in order (as a servlet's
   * getParameterMap()). Null gives an empty map.
   */
  public static Map<String, String[]> hParseQueryString(String pQueryString) {
    List<String> vParams = new ArrayList<>();
    parse(pQueryString, vParams);
    Map<String, String[]> vResult = new LinkedHashMap<>();
    for (int i = 0; i < vParams.size(); i += 2) {
      // A name without '=' gets "" here, as with a servlet, not null.
      String vValue = vParams.get(i + 1) != null ? vParams.get(i + 1) : "";
      String[] vValues = vResult.get(vParams.get(i));
      if (vValues == null) {
        vValues = new String[] {vValue};
      } else {
        // Grows the array by one for each repeat: "a=1&a=2" gives a -> [1, 2].
        vValues = Arrays.copyOf(vValues, vValues.length + 1);
        vValues[vValues.length - 1] = vValue;
      }
      vResult.put(vParams.get(i), vValues);
    }
    return vResult;
  }

  /**
   * Decodes a query string into a map: name -> its first value. Null gives an empty map.
   */
  public static Map<String, String> hParseQueryStringAsMap(String pQueryString) {
    List<String> vParams = new ArrayList<>();
    parse(pQueryString, vParams);
    Map<String, String> vResult = new LinkedHashMap<>();
    for (int i = 0; i < vParams.size(); i += 2) {
      // putIfAbsent keeps the first value: "a=1&a=2" gives a -> "1".
      vResult.putIfAbsent(vParams.get(i), vParams.get(i + 1) != null ? vParams.get(i + 1) : "");
    }
    return vResult;
  }

  /**
   * Adds the decoded names and values of pQueryString to pOut. A parameter without '=' gets a null
   * value; empty parts are skipped.
   *
   * @throws IllegalArgumentException on a badly encoded part.
   */
  protected static void parse(String pQueryString, List<String> pOut) {
    if (pQueryString == null || pQueryString.isEmpty()) return;
    int vStart = 0;
    int vLen = pQueryString.length();
    while (vStart <= vLen) {
      int vEnd = pQueryString.indexOf('&', vStart);
      if (vEnd < 0) vEnd = vLen;
      // Empty parts, as in "a=1&&b=2" or after a trailing '&', are skipped.
      if (vEnd > vStart) {
        // The '=' found may lie in a later part; vEq < vEnd makes "a&b=2" give a with a null
        // value.
        int vEq = pQueryString.indexOf('=', vStart);
        if (vEq >= 0 && vEq < vEnd) {
          // Only the first '=' splits: "a=b=c" gives name "a" and value "b=c".
          pOut.add(decodeForm(pQueryString.substring(vStart, vEq)));
          pOut.add(decodeForm(pQueryString.substring(vEq + 1, vEnd)));
        } else {
          pOut.add(decodeForm(pQueryString.substring(vStart, vEnd)));
          pOut.add(null);
        }
      }
      vStart = vEnd + 1;
    }
  }

  protected static String decodeForm(String pValue) {
    // Turns '+' into a space and throws IllegalArgumentException on a '%' not followed by two hex
    // digits, e.g. "%G1" or a trailing '%'.
    return URLDecoder.decode(pValue, StandardCharsets.UTF_8);
  }

}
