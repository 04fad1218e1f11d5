package com.velvevo.m.co.donnee;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgtType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the content of an element (text and child elements, written back as XML) as the value of
 * a data; a content without child element is its text as is. Each written element declares the
 * namespaces it and its attributes need, those declared outside of the content included.
 */
public class XSaxHandlerToString extends FragmentSaxHandlerBase {

  protected IServiceData fServiceData;

  protected IAgtData fAgtData;

  protected IAgtType fAgtType;

  protected IDataResolver fResolver;

  protected Object fOwner;

  /**
   * The content written back as XML; it becomes the value once a child element has been read.
   */
  protected StringBuilder fBuf = new StringBuilder();

  /** The text of the content, unescaped: the value while no child element is read. */
  protected StringBuilder fText = new StringBuilder();

  protected boolean fHasElement;

  /** Namespaces declared by the elements written, one map per open element. */
  protected List<Map<String, String>> fNsScopes = new ArrayList<>();

  /** Declarations received for the next element. */
  protected Map<String, String> fPendingNs = new HashMap<>();

  public XSaxHandlerToString(IServiceData pData, IDataResolver pResolver, Object pOwner) {
    fServiceData = pData;
    fResolver = pResolver;
    fOwner = pOwner;
  }

  public XSaxHandlerToString(IAgtData pData, IAgtType pAgtType, IDataResolver pResolver) {
    fAgtData = pData;
    fAgtType = pAgtType;
    fResolver = pResolver;
  }

  /**
   * @param pForRoot true to read a whole document, false for the children of the element the
   *          reader's handler has just started.
   */
  public void hSetXmlReader(XMLReader pReader, boolean pForRoot) {
    if (pForRoot) initSaxHandlerForRoot(pReader);
    else initSaxHandlerForChildren(pReader);
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) {
    // Declarations arrive before the startElement they belong to, so they are held until that
    // element starts.
    fPendingNs.put(pPrefix, pUri);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fHasElement = true;
    // The pending map becomes this element's scope, and a fresh map collects the declarations of
    // the next element.
    Map<String, String> vDecl = fPendingNs;
    fPendingNs = new HashMap<>();
    // The prefixes of the element and its attributes are declared when not already in scope with
    // the same URI, so the written fragment stands alone even when its declarations were outside
    // the content.
    xNeedNs(vDecl, xPrefix(pQName), pUri);
    for (int i = 0; i < pAttributes.getLength(); i++) {
      String vPrefix = xPrefix(pAttributes.getQName(i));
      // Unprefixed attributes have no namespace, so no default declaration is needed for them.
      if (!vPrefix.isEmpty()) xNeedNs(vDecl, vPrefix, pAttributes.getURI(i));
    }
    // Pushed before the children are read so that they see these declarations.
    fNsScopes.add(vDecl);
    fBuf.append('<').append(pQName);
    for (Map.Entry<String, String> vNs : vDecl.entrySet()) {
      fBuf.append(vNs.getKey().isEmpty() ? " xmlns" : " xmlns:" + vNs.getKey()).append("=\"");
      xEscape(vNs.getValue(), true);
      fBuf.append('"');
    }
    for (int i = 0; i < pAttributes.getLength(); i++) {
      fBuf.append(' ').append(pAttributes.getQName(i)).append("=\"");
      xEscape(pAttributes.getValue(i), true);
      fBuf.append('"');
    }
    fBuf.append('>');
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    fBuf.append("</").append(pQName).append('>');
    // Pops the scope this element pushed; start and end calls pair up, keeping the stack in step.
    fNsScopes.remove(fNsScopes.size() - 1);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    // Text goes to both buffers, fText as is and fBuf escaped, as which one is the value is only
    // known at the end.
    fText.append(pCh, pStart, pLength);
    xEscape(new String(pCh, pStart, pLength), false);
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) {
    // Whitespace needs no escaping, so fBuf gets it unchanged.
    fBuf.append(pCh, pStart, pLength);
    fText.append(pCh, pStart, pLength);
  }

  /**
   * The content is read: the value is set before the parent handler gets the reader back.
   */
  @Override
  protected void xGiveBackReader(String pUri, String pLocalName, String pQName) throws SAXException {
    // The value is set before the reader goes back, so the parent sees the data complete from its
    // next event on.
    xSetValue();
    super.xGiveBackReader(pUri, pLocalName, pQName);
  }

  @Override
  public void endDocument() throws SAXException {
    // When a whole document is read there is no parent to give the reader back to, so the value is
    // set at the end of the document.
    if (!fForChildren) xSetValue();
  }

  protected void xSetValue() throws SAXException {
    // Without a child element the unescaped text is the value: content "a &lt; b" gives "a < b".
    String vValue = (fHasElement ? fBuf : fText).toString();
    try {
      if (fServiceData != null) fServiceData.wSetValue(vValue, fResolver, fOwner);
      else fAgtData.wSetValue(fAgtType, vValue, fResolver);
    } catch (SAXException | RuntimeException e) {
      // SAX and runtime exceptions pass unchanged; others are wrapped, since SAX callbacks can
      // only throw SAXException.
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  /** Adds to pDecl the declaration of pPrefix when the written elements do not declare it so. */
  protected void xNeedNs(Map<String, String> pDecl, String pPrefix, String pUri) {
    // The xml prefix is bound by definition and is never declared; a prefix already in pDecl was
    // declared by this element itself.
    if (XMLConstants.XML_NS_PREFIX.equals(pPrefix) || pDecl.containsKey(pPrefix)) return;
    String vUri = pUri != null ? pUri : "";
    // A prefix declared by no written element counts as bound to "", so an element with no
    // namespace and no prefix gets no xmlns="".
    String vInScope = "";
    for (int i = fNsScopes.size() - 1; i >= 0; i--) {
      String vDeclared = fNsScopes.get(i).get(pPrefix);
      if (vDeclared != null) {
        vInScope = vDeclared;
        break;
      }
    }
    // Declared only when the nearest written declaration differs. Example: a child of <a
    // xmlns="u"> in "u" gets none; in no namespace it gets xmlns="".
    if (!vInScope.equals(vUri)) pDecl.put(pPrefix, vUri);
  }

  protected static String xPrefix(String pQName) {
    int vColon = pQName.indexOf(':');
    // vColon > 0, so a name starting with ':' is taken as unprefixed.
    return vColon > 0 ? pQName.substring(0, vColon) : "";
  }

  protected void xEscape(String pText, boolean pAttribute) {
    for (int i = 0; i < pText.length(); i++) {
      char vChar = pText.charAt(i);
      switch (vChar) {
        case '<' -> fBuf.append("&lt;");
        // '>' is escaped too, so a "]]>" in the text never reaches the output as is.
        case '>' -> fBuf.append("&gt;");
        case '&' -> fBuf.append("&amp;");
        // Quotes only need escaping in attribute values, which are written between double quotes.
        case '"' -> fBuf.append(pAttribute ? "&quot;" : "\"");
        default -> fBuf.append(vChar);
      }
    }
  }

}
