/*
 * Parses an XML fragment into an ordered list of parts: literal XML kept as strings, and each data
 * child turned into a data object. On each read it rebuilds the value by joining those parts. The
 * content comes either as a string, wrapped in a composition root and parsed with a pooled reader,
 * or straight from a parent SAX handler. Both paths clear fParts and hand the children to a
 * CompositionHandler, which writes tags and escaped text into fLiteral and flushes it into fParts
 * before each data, so strings and data keep document order.
 */
package com.velvevo.m.co.donnee.composition;

import com.velvevo.m.co.donnee.DataBase;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.XSaxHandlerAData;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Data type "composition-dynamique": XML content in which the &lt;data&gt; elements (attributes
 * type, mime, href, see HADonneeMgr) are data computed on each read; the value is the content
 * written as XML with the values of its data in their place:
 *
 * <pre>
 * &lt;p&gt;Total: &lt;data type="xpath-dynamique"&gt;1 + 2&lt;/data&gt;&lt;/p&gt;
 * </pre>
 */
public class WDonneeComposition extends DataBase {

  /**
   * Matched against the local name only, so a data element in any namespace is taken as a data.
   */
  public static final String TAG_DATA = "data";

  /** The parts of the content: String for XML written as is, IData for a data. */
  protected List<Object> fParts = new ArrayList<>();

  /**
   * Reads the children of the element of the composition.
   */
  protected class CompositionHandler extends XSaxHandlerAData {

    /**
     * Literal XML written since the last flush; it becomes a String part when a data starts or the
     * reader is given back.
     */
    protected StringBuilder fLiteral = new StringBuilder();

    /**
     * Declarations queued for the next written start tag and cleared once appended, so each is
     * written on the first element after its mapping.
     */
    protected StringBuilder fNsDecl = new StringBuilder();

    public CompositionHandler(IAgtType pAgtType, IDataResolver pResolver) {
      super(pAgtType);
      setResolver(pResolver);
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) {
      // An empty prefix declares the default namespace; prefix "m" with uri U appends `
      // xmlns:m="U"`.
      fNsDecl.append(pPrefix.isEmpty() ? " xmlns" : " xmlns:" + pPrefix).append("=\"").append(pUri).append('"');
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (TAG_DATA.equals(pLocalName)) {
        // Flushing first keeps the literal that precedes the data before it in fParts.
        xFlushLiteral();
        // The data object is added at its place now; its end tag goes to xEndData.
        fParts.add(xStartData(pAttributes));
      } else {
        // The fragment is written outside its parse context, so prefixes used by the element and
        // its attributes are declared too, unless already queued.
        xDeclarePrefix(pQName, pUri);
        for (int i = 0; i < pAttributes.getLength(); i++) xDeclarePrefix(pAttributes.getQName(i), pAttributes.getURI(i));
        fLiteral.append('<').append(pQName).append(fNsDecl);
        fNsDecl.setLength(0);
        for (int i = 0; i < pAttributes.getLength(); i++) {
          fLiteral.append(' ').append(pAttributes.getQName(i)).append("=\"");
          // Values go between double quotes, so quotes are escaped along with &, < and >.
          xEscape(pAttributes.getValue(i));
          fLiteral.append('"');
        }
        fLiteral.append('>');
      }
      return true;
    }

    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      if (TAG_DATA.equals(pLocalName)) xEndData(pUri, pLocalName, pQName);
      else fLiteral.append("</").append(pQName).append('>');
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      xEscape(new String(pCh, pStart, pLength));
    }

    @Override
    protected void xGiveBackReader(String pUri, String pLocalName, String pQName) throws SAXException {
      // Without this flush, the text after the last data would never reach fParts.
      xFlushLiteral();
      super.xGiveBackReader(pUri, pLocalName, pQName);
    }

    protected void xFlushLiteral() {
      if (fLiteral.length() > 0) fParts.add(fLiteral.toString());
      fLiteral.setLength(0);
    }

    protected void xEscape(String pText) {
      // & is replaced first so the entities added by the later replacements are not escaped again:
      // `a<b` gives `a&lt;b`.
      fLiteral.append(pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    }

    private void xDeclarePrefix(String pQName, String pUri) {
      int vColon = pQName.indexOf(':');
      // No colon, or a leading colon, means there is no prefix to declare.
      if (vColon <= 0) return;
      String vPrefix = pQName.substring(0, vColon);
      // The xml prefix is bound by definition and is never declared.
      if ("xml".equals(vPrefix)) return;
      String vDecl = " xmlns:" + vPrefix + "=\"";
      if (fNsDecl.indexOf(vDecl) < 0) fNsDecl.append(vDecl).append(pUri).append('"');
    }
  }

  /**
   * The content is a string (the content of an href): it is read as the children of an element.
   */
  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    super.xSetValue(pValue, pResolver);
    // Cleared so a new value replaces the old parts instead of adding to them.
    fParts.clear();
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      new FragmentSaxHandlerBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
          // Only the children of the wrapper go to a CompositionHandler, with no agent type, so
          // the wrapper element itself is never written.
          new CompositionHandler(null, pResolver).initSaxHandlerForChildren(getXMLReader());
          return true;
        }
      }.initSaxHandlerForRoot(vReader);
      // The wrapper lets bare text or several top-level elements parse as one document.
      vReader.parse(new InputSource(new StringReader("<composition>" + pValue + "</composition>")));
    } finally {
      // Freed in finally so the reader goes back to the pool even when parsing throws.
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  @Override
  public boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pParentHandler, IDataResolver pDataResolver) throws Exception {
    fResolver = pDataResolver;
    fParts.clear();
    // The handler takes over the parent's reader for the children of the current element.
    new CompositionHandler(pAgtType, pDataResolver).initSaxHandlerForChildren(pParentHandler.getXMLReader());
    return true;
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    StringBuilder vResult = new StringBuilder();
    // Every data is read again on each call, and its value is appended unescaped: parts
    // ["<p>Total: ", data, "</p>"], with the data giving "3", yield "<p>Total: 3</p>". A null
    // value adds nothing.
    for (Object vPart : fParts) {
      if (vPart instanceof String) {
        vResult.append((String) vPart);
      } else {
        String vValue = ((IData) vPart).getString(pDialog, pOwner, pArguments);
        if (vValue != null) vResult.append(vValue);
      }
    }
    return vResult.toString();
  }

}
