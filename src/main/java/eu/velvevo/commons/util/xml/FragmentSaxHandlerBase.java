package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read a fragment of a document (see {@link IFragmentSaxHandler}).
 * <p>
 * Subclasses implement {@link #xStartElement} and {@link #xEndElement}; text comes through the plain
 * SAX {@link #characters} method. {@link #getDepthTag()} is the depth of the current element in the
 * fragment: it is raised before xStartElement and lowered after xEndElement, so both see the same
 * value, 1 for a root element of the fragment ({@link #isRootElt()}).
 * </p>
 * <p>
 * xStartElement returns true when it has handled the element, false when it does not know it. This
 * handler does nothing more with the answer: it tells an overriding method whether the super
 * method took the element, and the element's content is read in any case. To hand a sub-tree to
 * another handler, xStartElement calls that handler's initSaxHandlerForElement or
 * initSaxHandlerForChildren with {@link #getXMLReader()}: this handler gets the reader back, with
 * the end event of the element, once the sub-tree is read. Local names from the pooled readers are
 * interned, so they can be compared with ==.
 * </p>
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {

  /**
   * Key asked to the context's {@link IAdaptable#getAdapted(Class)} for the properties used by
   * {@link #replaceSystemProps(String)}: the adapted object is a Map of property names to values,
   * a value being written through its toString().
   */
  public interface IInitProps {
  }

  /**
   * Context of the load, used for the ${...} substitution. It may be null: then only the system
   * properties are used.
   */
  protected IAdaptable fContext;

  /**
   * Reader this handler is the content handler of. Each init method sets it, and xGiveBackReader
   * uses it to hand the reader back.
   */
  protected XMLReader fXMLReader;

  /** Content handler of the reader before this one took it over; it gets the reader back. */
  protected ContentHandler fParentHandler;

  /** Depth of the current element in the fragment, 0 outside of it. */
  protected int fDepthTag = 0;

  /** True when this handler reads the children of an element started by the parent handler. */
  protected boolean fForChildren = false;

  public FragmentSaxHandlerBase() {
  }

  public FragmentSaxHandlerBase(IAdaptable pContext) {
    fContext = pContext;
  }

  @Override
  public IAdaptable getContext() {
    return fContext;
  }

  @Override
  public FragmentSaxHandlerBase setContext(IAdaptable pContext) {
    fContext = pContext;
    return this;
  }

  @Override
  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    fXMLReader = pReader;
    // No parent handler: when the document element ends, xGiveBackReader returns at once.
    fParentHandler = null;
    fForChildren = false;
    fDepthTag = 0;
    pReader.setContentHandler(this);
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    fXMLReader = pReader;
    // Read before setContentHandler replaces it: this handler gets the reader back at the end.
    fParentHandler = pReader.getContentHandler();
    fForChildren = false;
    fDepthTag = 0;
    pReader.setContentHandler(this);
    // The start is replayed here so that it counts as depth 1 and reaches xStartElement as a root
    // element.
    startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fXMLReader = pReader;
    fParentHandler = pReader.getContentHandler();
    // The parent's element stays open at depth 0. Its end arrives here with fDepthTag 0 and is
    // handed back in endElement.
    fForChildren = true;
    fDepthTag = 0;
    pReader.setContentHandler(this);
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Raised before xStartElement, so a root element sees depth 1.
    fDepthTag++;
    // SAX and runtime exceptions pass unchanged. Any other checked exception is wrapped so that it
    // fits the SAX signature.
    try {
      xStartElement(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // Only a handler for children gets an end at depth 0. The others have already given the reader
    // back when their root closed.
    if (fDepthTag == 0) {
      // End of the element whose children this handler was reading: it belongs to the parent.
      xGiveBackReader(pUri, pLocalName, pQName);
      return;
    }
    try {
      xEndElement(pUri, pLocalName, pQName);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
    // Lowered only after xEndElement, so the end sees the same depth as the start.
    fDepthTag--;
    // A single-element fragment gives the reader back as soon as its root closes. A handler for
    // children waits for the parent's end.
    if (fDepthTag == 0 && !fForChildren) xGiveBackReader(pUri, pLocalName, pQName);
  }

  /**
   * Gives the reader back to the handler this one replaced, which receives the end event of the
   * element it had started. Nothing happens for a handler installed on the document root.
   */
  protected void xGiveBackReader(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fParentHandler == null) return;
    // The field is cleared before the parent is called, so a second give-back does nothing.
    ContentHandler vParent = fParentHandler;
    fParentHandler = null;
    // The reader is switched first, so the parent is the content handler again when it handles the
    // end.
    fXMLReader.setContentHandler(vParent);
    vParent.endElement(pUri, pLocalName, pQName);
  }

  /**
   * Start of an element of the fragment.
   *
   * @return true if the element was handled here, false if it is unknown to this handler.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // By default no element is known.
    return false;
  }

  /**
   * End of an element of the fragment, with the same depth as its start.
   */
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
  }

  /** Depth of the current element in the fragment: 1 for a root element. */
  protected int getDepthTag() {
    return fDepthTag;
  }

  /** True while the current element is a root element of the fragment. */
  protected boolean isRootElt() {
    return fDepthTag == 1;
  }

  /**
   * The properties of the context ({@link IInitProps}), or null.
   */
  protected Map<String, Object> getInitProperties() {
    return getInitProperties(fContext);
  }

  /**
   * Reads an element &lt;initProperty key="..." value="..."/&gt;: the value (its ${...} replaced) is
   * put in the properties of the context, so the ${key} read after it give this value.
   */
  protected void setInitProperty(Attributes pAttributes) {
    Map<String, Object> vProps = getInitProperties();
    if (vProps == null) throw new ScException("No properties in the context to set '" + pAttributes.getValue("key") + "' in.");
    // The ${...} are replaced before the value is stored, so the value can use properties set
    // before it. A missing value attribute gives null.
    vProps.put(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
  }

  /**
   * Replaces the ${name} expressions of a value with the properties of the context, then the
   * system properties. A null value gives null.
   */
  protected String replaceSystemProps(String pValue) {
    return replaceSystemProps(pValue, fContext);
  }

  /**
   * A copy of pAttributes whose values have their ${name} replaced as by
   * {@link #replaceSystemProps(String)}: for an element handed on to an object that reads the raw
   * attributes itself.
   */
  protected Attributes replaceSystemPropsInAttributes(Attributes pAttributes) {
    // The copy is changed; pAttributes, which belongs to the reader, stays as it is.
    AttributesImpl vAtts = new AttributesImpl(pAttributes);
    for (int i = 0; i < vAtts.getLength(); i++) vAtts.setValue(i, replaceSystemProps(vAtts.getValue(i)));
    return vAtts;
  }

  /**
   * The context's properties are passed to the parser when there are any. Without a context or
   * properties, only the system properties are used.
   */
  public static String replaceSystemProps(String pValue, IAdaptable pContext) {
    if (pValue == null) return null;
    Map<String, Object> vProps = getInitProperties(pContext);
    return vProps != null ? SystemPropsParser.replaceProps(pValue, vProps) : SystemPropsParser.replaceProps(pValue);
  }

  @SuppressWarnings("unchecked")
  protected static Map<String, Object> getInitProperties(IAdaptable pContext) {
    if (pContext == null) return null;
    // Asked through a wildcard class: the adapted object is a Map, not an IInitProps instance.
    Class<?> vKey = IInitProps.class;
    Object vProps = pContext.getAdapted(vKey);
    // Anything other than a Map, null included, gives null.
    return vProps instanceof Map ? (Map<String, Object>) vProps : null;
  }

}
