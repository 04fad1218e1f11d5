package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.diff.bcd.engine.DiffSchemaDefault;

import org.xml.sax.Attributes;

/**
 * Reads a diff configuration into the schema of an engine:
 * <pre>
 * &lt;diffConfig&gt;
 *   &lt;analyzer nodeType="element|attribute|text" [name="localName" [nsUri="..."]] type="class" ...attributes of the analyzer&gt;
 *     ...children read by the analyzer
 *   &lt;/analyzer&gt;
 *   &lt;customAnalyzer matcher="class" ...attributes of the matcher&gt;
 *     [&lt;analyzer type="class" .../&gt;]
 *   &lt;/customAnalyzer&gt;
 * &lt;/diffConfig&gt;
 * </pre>
 * An analyzer without a name is the one of its node type. Classes are built through their public
 * no-argument constructor; an analyzer implementing {@link IDiffAnalyzerInitFromXml} reads its
 * element. Node types left out get the defaults of {@link DiffSchemaDefault#initDefault()}.
 */
public class DiffConfigSaxHandler extends FragmentSaxHandlerBase {

  /**
   * Gets the schema when the root element ends.
   */
  protected final DiffEngine fEngine;
  /**
   * Incomplete while reading; initDefault fills in the missing node types at the end of the root
   * element.
   */
  protected final DiffSchemaDefault fSchema = new DiffSchemaDefault();
  protected final SaxNsResolver fNsResolver = new SaxNsResolver();

  /**
   * Set between the start and end of a customAnalyzer element; while it is set, an analyzer
   * element belongs to the matcher, not to the schema.
   */
  protected IDiffCustomAnalyzerMatcher fMatcher;
  /**
   * Stays null when the customAnalyzer has no analyzer child, so matched nodes keep their own
   * analyzer.
   */
  protected IDiffAnalyzer fMatcherAnalyzer;

  public DiffConfigSaxHandler(DiffEngine pEngine) {
    fEngine = pEngine;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) {
    // Tracks prefixes so initFromXml of analyzers and matchers can resolve them through
    // fNsResolver.
    fNsResolver.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) {
    fNsResolver.endPrefixMapping(pPrefix);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element is accepted whatever its name.
    if (isRootElt()) return true;
    if (pLocalName.equals("analyzer")) {
      IDiffAnalyzer vAnalyzer = xNewInstance(IDiffAnalyzer.class, pAttributes.getValue("type"));
      // Inside a customAnalyzer, nodeType and name are ignored, and a second analyzer element
      // replaces the first.
      if (fMatcher != null) {
        fMatcherAnalyzer = vAnalyzer;
      } else {
        // Throws on a missing or unknown nodeType.
        short vType = xNodeType(pAttributes.getValue("nodeType"));
        String vName = pAttributes.getValue("name");
        // nsUri is read only with a name; a later element with the same type, namespace and name
        // replaces the earlier analyzer.
        if (vName != null) fSchema.setNameAnalyzer(vType, pAttributes.getValue("nsUri"), vName, vAnalyzer);
        else fSchema.setTypeAnalyzer(vType, vAnalyzer);
      }
      if (vAnalyzer instanceof IDiffAnalyzerInitFromXml) {
        IFragmentSaxHandler vHandler = ((IDiffAnalyzerInitFromXml) vAnalyzer).initFromXml(pAttributes, fNsResolver);
        // Children of the analyzer element go to the handler it returns.
        if (vHandler != null) vHandler.initSaxHandlerForChildren(getXMLReader());
      }
      return true;
    }
    if (pLocalName.equals("customAnalyzer")) {
      fMatcher = xNewInstance(IDiffCustomAnalyzerMatcher.class, pAttributes.getValue("matcher"));
      fMatcher.initFromXml(pAttributes, fNsResolver);
      fMatcherAnalyzer = null;
      return true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (isRootElt()) {
      // Fills the node types left unset and gives the schema to the parentable analyzers before
      // the engine gets it.
      fSchema.initDefault();
      fEngine.setAnalyzerFinder(fSchema);
    } else if (pLocalName.equals("customAnalyzer")) {
      fSchema.addCustomAnalyzer(fMatcher, fMatcherAnalyzer);
      // Clearing the matcher sends later analyzer elements to the schema again.
      fMatcher = null;
    }
  }

  /**
   * DOM node type numbers, as in org.w3c.dom.Node: element 1, attribute 2, text 3.
   */
  protected static short xNodeType(String pNodeType) {
    if ("element".equals(pNodeType)) return 1;
    if ("attribute".equals(pNodeType)) return 2;
    if ("text".equals(pNodeType)) return 3;
    throw LogMgr.newException("Unknown nodeType '%s' of an analyzer.", pNodeType);
  }

  protected static <T> T xNewInstance(Class<T> pClass, String pClassName) throws Exception {
    if (pClassName == null) throw LogMgr.newException("Missing class of a %s.", pClass.getSimpleName());
    // A class without a no-argument constructor fails here; one not implementing pClass fails the
    // cast.
    return pClass.cast(Class.forName(pClassName).getDeclaredConstructor().newInstance());
  }
}
