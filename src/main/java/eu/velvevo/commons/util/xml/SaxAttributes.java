package eu.velvevo.commons.util.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * A reusable SAX attribute list, filled with addAttribute and emptied with clear() between
 * elements.
 */
public class SaxAttributes extends AttributesImpl {

  /**
   * @param pCapacity number of attributes expected; the list grows beyond it as needed.
   */
  public SaxAttributes(int pCapacity) {
    // Starts with no attribute; addAttribute grows the list as needed.
    super();
  }

}
