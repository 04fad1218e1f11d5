package eu.velvevo.commons.initapp;

import java.util.Map;

/**
 * Replaces "${name}" in a string by the value of the property "name". A contextual map, when given,
 * is looked up first, then the system properties ({@link SystemProps}). A reference to an unknown
 * property is left as written. Replaced values are not scanned again.
 * <p>
 * Example: with user.home=/home/a, "${user.home}/data" gives "/home/a/data".
 */
public class SystemPropsParser {

  public static String replaceProps(String pValue) {
    return replaceProps(pValue, null);
  }

  public static String replaceProps(String pValue, Map<?, ?> pContextualProps) {
    if (pValue == null) return null;
    int vStart = pValue.indexOf("${");
    if (vStart < 0) return pValue;
    StringBuilder vResult = new StringBuilder(pValue.length() + 32);
    int vOffset = 0;
    while (vStart >= 0) {
      // An unclosed "${" ends the scan: the rest of the text, from the end of the last replaced
      // reference, is copied as it is.
      int vEnd = pValue.indexOf('}', vStart + 2);
      if (vEnd < 0) break;
      String vName = pValue.substring(vStart + 2, vEnd);
      String vVal = getValue(vName, pContextualProps);
      // An unknown name leaves vOffset unchanged, so the reference is copied later with the
      // surrounding text.
      if (vVal != null) {
        vResult.append(pValue, vOffset, vStart).append(vVal);
        vOffset = vEnd + 1;
      }
      // The search goes on in pValue after the closing brace, never in the inserted values, so a
      // value holding "${" stays literal.
      vStart = pValue.indexOf("${", vEnd + 1);
    }
    vResult.append(pValue, vOffset, pValue.length());
    return vResult.toString();
  }

  protected static String getValue(String pName, Map<?, ?> pContextualProps) {
    // The contextual map comes first. A name mapped to null there falls back to the system
    // properties.
    if (pContextualProps != null) {
      Object vVal = pContextualProps.get(pName);
      if (vVal != null) return vVal.toString();
    }
    return SystemProps.getProperty(pName);
  }

}
