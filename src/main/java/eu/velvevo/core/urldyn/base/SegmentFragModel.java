/*
 * Recognizes one address segment at the shared offset when its text after the leading '/' fully
 * matches the configured pattern. On a match it moves the offset past the segment.
 */
package eu.velvevo.core.urldyn.base;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.urldyn.IUrlDynFragment;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Model of one segment of the address ("/name"): the segment (without its '/') must match the
 * property pattern, a regular expression.
 */
public class SegmentFragModel extends FragModelBase {

  protected Pattern fPattern;

  public void setPattern(Pattern pPattern) {
    fPattern = pPattern;
  }

  @Override
  public IUrlDynFragment parseUrl(String pUrlDyn, MutableInt pOffset, HttpServletRequest pRequest) {
    if (fPattern == null) throw new ScException("No pattern in a segment model of a URL page service.");
    int vEnd = UnknownFragModel.endOfSegment(pUrlDyn, pOffset.fValue);
    // With "/page/x" at offset 0, the end is 5 and "page" is tested. A miss returns null and
    // leaves the offset unchanged.
    if (pUrlDyn.charAt(pOffset.fValue) != '/' || !fPattern.matcher(pUrlDyn.substring(pOffset.fValue + 1, vEnd)).matches()) return null;
    String vFragment = pUrlDyn.substring(pOffset.fValue, vEnd);
    pOffset.fValue = vEnd;
    return new UrlDynFragment(vFragment);
  }
}
