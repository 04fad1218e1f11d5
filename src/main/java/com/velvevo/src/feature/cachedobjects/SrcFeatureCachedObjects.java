package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Objects built from the content of the nodes, kept by the nodes that can (see
 * {@link ICachedObjectAspect}).
 */
public class SrcFeatureCachedObjects {

  /** The DOM (org.w3c.dom.Document) of an XML content. */
  public static final ISrcAspectDef<ICachedObjectAspect> DOM_ASPECT_TYPE = new SrcAspectDef<>("cachedDom", true);

  /**
   * The DOM of pNode, an XML file: the one it keeps if any; else, when pBuildIfNone, the one parsed
   * from its content (its references resolved from it), kept by the node if it can.
   *
   * @return null when there is none and pBuildIfNone is false.
   */
  public static Document getDom(ISrcNode pNode, boolean pBuildIfNone) throws Exception {
    ICachedObjectAspect vAspect = pNode.getAspect(DOM_ASPECT_TYPE);
    // A node that keeps objects decides itself whether to build; the cast requires the aspect to
    // hold a Document.
    if (vAspect != null) return (Document) vAspect.getCachedObject(pBuildIfNone);
    // Without the aspect nothing is kept, and every call with pBuildIfNone parses again.
    return pBuildIfNone ? parseDom(pNode) : null;
  }

  /**
   * Parses the content of pNode into a new DOM, its references resolved from pNode.
   */
  public static Document parseDom(ISrcNode pNode) throws Exception {
    // The reader comes from a shared pool and goes back in the finally, even on failure; the
    // stream is closed before that.
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try (InputStream vInput = pNode.newInputStream(true)) {
      InputSource vSaxSource = new InputSource(vInput);
      // The system id lets relative references in the XML resolve from the place of pNode.
      vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(pNode));
      DocumentImpl vDoc = new DocumentImpl();
      StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
      // A node that resolves references itself is used as is; otherwise a resolver is built from
      // pNode.
      vXmlReader.setEntityResolver(pNode instanceof ISrcNodeResolver ? (ISrcNodeResolver) pNode : SrcFeaturePaths.newSrcNodeResolver(pNode, null));
      vXmlReader.setContentHandler(vContentHandler);
      // The builder also receives the lexical events, such as comments and CDATA sections.
      vXmlReader.setProperty(PoolXmlReader.PROPERTY_LEXICAL_HANDLER, vContentHandler);
      vXmlReader.parse(vSaxSource);
      return vDoc;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
  }
}
