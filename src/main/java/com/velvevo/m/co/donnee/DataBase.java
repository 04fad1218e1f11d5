package com.velvevo.m.co.donnee;

import com.velvevo.m.co.xpath.dom.XslTransformerFactory;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.data.FixedData;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic;
import eu.velvevo.xml.xpath.XPath;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Base of the data types, usable in a service (IServiceData) and in an agent type (IAgtData).
 * <p>
 * The definition is a string (inline content, or the content of the node an href points at) kept
 * with the resolver of the place it was read from, for its relative references and namespace
 * prefixes. A subclass compiles it in {@link #xSetValue} and computes the value in
 * {@link #getString}.
 * </p>
 * <p>
 * XPath and XSL evaluations see: the dialog as owner of the XPath context (the XPath functions
 * reach it there) and as stylesheet parameter "vDialog"; the owner as parameter "vOwner" (and
 * "vAgent" when it is an agent); as context node the DOM node given as arguments, or the DOM of the
 * source node given as arguments, else an empty document.
 * </p>
 */
public abstract class DataBase implements IServiceData, IAgtData {

  /**
   * Null until wSetMime. The same value is returned for any dialog, owner or arguments.
   */
  protected String fMime;

  /** The definition as read. */
  protected String fValue;

  /** Resolver of the place the definition was read from, may be null. */
  protected IDataResolver fResolver;

  @Override
  public String getMime(IDialog pDialog, Object pOwner, Object pArguments) {
    return fMime;
  }

  @Override
  public void wSetMime(String pMimeType) {
    fMime = pMimeType;
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
  }

  @Override
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    String vValue = getString(pDialog, pOwner, pArguments);
    // A null value writes nothing.
    if (vValue != null) pWriter.write(vValue);
  }

  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return false;
  }

  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return null;
  }

  @Override
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    // The value is computed now, while the wrapper is built, not when it is read.
    return new ComputedDataWrapper(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack);
  }

  @Override
  public int getLevel() {
    // Dynamic: computed on each read. ADataTxtXPathStatic overrides this.
    return LEVEL_DYNAMIC;
  }

  @Override
  public void wSetValue(String pValue, IDataResolver pContextResolver, Object pOwner) throws Exception {
    // pOwner is not used. Services and agent types go through the same xSetValue.
    xSetValue(pValue, pContextResolver);
  }

  @Override
  public void wSetValueParRef(ISrcNode pInitSrc, Object pOwner) throws Exception {
    // A service definition read by reference gets no alias resolver. Only an agent type that is an
    // ISrcAliasResolver does.
    xSetValueParRef(pInitSrc, null);
  }

  @Override
  public boolean wSetValueParSaxHandler(IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes, Object pOwner) throws Exception {
    return false;
  }

  @Override
  public void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pDataResolver) throws Exception {
    xSetValue(pValue, pDataResolver);
  }

  @Override
  public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception {
    xSetValueParRef(pDocSource, pAgtType instanceof ISrcAliasResolver ? (ISrcAliasResolver) pAgtType : null);
  }

  @Override
  public boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pParentHandler, IDataResolver pDataResolver) throws Exception {
    return false;
  }

  /**
   * This data itself: it is computed on each read, the agent being the owner of the read.
   */
  @Override
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
    return this;
  }

  /**
   * Keeps the definition; subclasses compile it here.
   */
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    fValue = pValue;
    fResolver = pResolver;
  }

  /**
   * The definition is the content of pSrc (UTF-8), its references resolved from pSrc.
   */
  protected void xSetValueParRef(ISrcNode pSrc, ISrcAliasResolver pAliasResolver) throws Exception {
    String vValue;
    try (InputStream vInput = pSrc.newInputStream(true)) {
      // The content is decoded as UTF-8 whatever encoding the file declares. Malformed bytes
      // become replacement characters.
      vValue = new String(vInput.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The resolver comes from pSrc, so relative paths in the definition resolve from that node.
    xSetValue(vValue, new DataResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, pAliasResolver)));
  }

  /**
   * For the static types: the value computed once for the agent (its owner), as a fixed data.
   */
  protected IData xFreezeForAgent(IAgent pAgent) throws Exception {
    // No dialog and no arguments: XPath runs without an owner dialog, on an empty document.
    FixedData vData = new FixedData(getString(null, pAgent, null));
    vData.wSetMime(fMime);
    return vData;
  }

  /**
   * The node of the definition's place found at pPath.
   */
  protected ISrcNode xFindNode(String pPath) {
    // This fails early, naming the path, when the definition was given without a source node
    // resolver.
    if (fResolver == null || fResolver.getSrcNodeResolver() == null) throw new IllegalStateException("No source to resolve '" + pPath + "' from.");
    return SrcFeaturePaths.findNodeByPath(fResolver.getSrcNodeResolver(), pPath, true);
  }

  /**
   * pExpr compiled with the prefixes of pResolver and the functions of the platform.
   */
  protected static XPath xCompileXPath(String pExpr, IDataResolver pResolver) throws Exception {
    // Without a resolver, an empty static prefix resolver is used. Surrounding whitespace of the
    // expression is dropped.
    PrefixResolverStatic vPrefixes = pResolver != null ? pResolver.getNsPrefixResolver() : new PrefixResolverStatic();
    return XPath.createXPath(pExpr.trim(), null, vPrefixes, XPath.SELECT);
  }

  /**
   * The context node of an evaluation: pArguments when it is a DOM node, the DOM of pArguments
   * when it is a source node, else an empty document.
   */
  protected static Node xContextNode(Object pArguments) throws Exception {
    // A DOM node is checked first, so an object that is both a node and a source node is used as a
    // node.
    if (pArguments instanceof Node) return (Node) pArguments;
    if (pArguments instanceof ISrcNode) return SrcFeatureCachedObjects.getDom((ISrcNode) pArguments, true);
    // A new empty document each time, on which path expressions select nothing.
    return new DocumentImpl();
  }

  protected static XObject xEvalXPath(XPath pXPath, IDialog pDialog, Node pContextNode) throws Exception {
    // With no dialog the XPath context has no owner, so functions that reach the dialog find none.
    return pXPath.execute(pDialog != null ? new XPathContext(pDialog) : new XPathContext(), pContextNode);
  }

  /**
   * The first node of a node-set, null for another result.
   */
  protected static Node xFirstNode(XObject pResult) throws Exception {
    // An empty node-set gives null, since NodeList.item(0) is null when the list is empty.
    return pResult instanceof XNodeSet ? ((XNodeSet) pResult).nodelist().item(0) : null;
  }

  /**
   * pXsl compiled by the factory of the platform (its XPath functions), its xsl:include and
   * xsl:import resolved from pResolver.
   */
  protected static Templates xCompileXsl(String pXsl, IDataResolver pResolver) throws Exception {
    StreamSource vSource = new StreamSource(new StringReader(pXsl));
    ISrcNodeResolver vSrc = pResolver != null ? pResolver.getSrcNodeResolver() : null;
    // The system id gives a base for relative hrefs in xsl:include and xsl:import. Without it they
    // have no base.
    if (vSrc != null) vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vSrc));
    return xCompileXsl(vSource, vSrc);
  }

  protected static Templates xCompileXsl(Source pXsl, ISrcNodeResolver pSrc) throws Exception {
    XslTransformerFactory vFactory = new XslTransformerFactory();
    // Includes and imports are resolved through the node resolver. Without one, the factory's
    // default resolution applies.
    if (pSrc != null) vFactory.setURIResolver(pSrc);
    return vFactory.newTemplates(pXsl);
  }

  /**
   * The output of pXsl applied to the context of the arguments, as text (without XML
   * declaration).
   */
  protected static String xTransform(Templates pXsl, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    Transformer vTransformer = pXsl.newTransformer();
    // The declaration is omitted so the text can be embedded in other content.
    vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    if (pDialog != null) vTransformer.setParameter("vDialog", pDialog);
    if (pOwner != null) vTransformer.setParameter("vOwner", pOwner);
    // An agent owner is given twice: as the raw object in vOwner and wrapped in an XObject in
    // vAgent.
    if (pOwner instanceof IAgent) vTransformer.setParameter("vAgent", new XObject(pOwner));
    StringWriter vOut = new StringWriter();
    vTransformer.transform(new DOMSource(xContextNode(pArguments)), new StreamResult(vOut));
    return vOut.toString();
  }

}
