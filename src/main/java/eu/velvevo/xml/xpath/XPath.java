package eu.velvevo.xml.xpath;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;

/**
 * A compiled XPath (Xalan) that keeps the prefix resolver it was compiled with, to run on DOM
 * nodes (see the class it extends).
 */
public class XPath extends com.velvevo.xsldom.xpath.XPath {

  /**
   * The resolver type is Xalan's PrefixResolver interface. The expression is compiled by the
   * superclass with the resolver given here.
   */
  public XPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType, ErrorListener pErrorListener) throws TransformerException {
    super(pExpr, pLocator, pPrefixResolver, pType, pErrorListener);
  }

  /**
   * Same as the other factory, with a null error listener passed on to the constructor.
   */
  public static XPath createXPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType) throws TransformerException {
    return new XPath(pExpr, pLocator, pPrefixResolver, pType, null);
  }

  public static XPath createXPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType, ErrorListener pErrorListener) throws TransformerException {
    return new XPath(pExpr, pLocator, pPrefixResolver, pType, pErrorListener);
  }

}
