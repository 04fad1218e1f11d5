package eu.velvevo.commons.util.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Shared XML settings (a Kotlin object: {@code XmlUtil.INSTANCE}).
 */
public final class XmlUtil {

  public static final XmlUtil INSTANCE = new XmlUtil();

  private XmlUtil() {
  }

  /**
   * A new namespace-aware DOM factory that reads no DTD and no outside entity (documents received from
   * other servers are parsed with it).
   */
  public DocumentBuilderFactory getDocumentBuilderFactory() {
    // A new factory on each call, so one caller's changes do not reach the others.
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.setExpandEntityReferences(false);
    vFactory.setXIncludeAware(false);
    try {
      vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // Any DOCTYPE makes the parse fail, so no DTD or entity declaration is read.
      vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // These features are required: a factory that lacks one fails here instead of giving a
      // parser without it.
      throw new IllegalStateException(e);
    }
    return vFactory;
  }
}
