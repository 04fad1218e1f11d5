package eu.velvevo.xml.xpath.objects;

/**
 * An XPath string (Xalan), with the XPath conversion of a string to a number.
 */
public class XString extends org.apache.xpath.objects.XString {

  public XString(String pValue) {
    super(pValue);
  }

  /**
   * The XPath number() of a string: NaN when it is not a number.
   */
  public static double castToNum(String pValue) {
    // Uses a plain Xalan XString. For example, " 12 " gives 12.0 and "abc" gives NaN.
    return new org.apache.xpath.objects.XString(pValue).num();
  }

}
