/*
 * Agent-side form of the language-dependent data: it only holds the per-language cases read from
 * XML and cannot be evaluated directly. Its three wSetValue methods fill the case list through
 * DataLocaleSaxHandler, from a string, from a source document or from the parent parser's current
 * element. initDataForAgent then prepares each case's data for an agent and wraps the results in a
 * DataLocaleDynamicAgt, which serves the value accessors that throw here.
 */
package com.velvevo.m.co.donnee.locale;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.XSaxHandlerAData;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.parser.PoolXmlReader;
import org.apache.xpath.XPathContext;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ADataLocaleDynamic extends DataLocaleDynamic implements IAgtData {
  
  /**
   * Receives the children of a locale data element. Each case element registers its lang attribute
   * together with the data started from its attributes; the matching end tag closes that data.
   */
  public static class DataLocaleSaxHandler extends XSaxHandlerAData {
    protected DataLocaleDynamic fData;
    public DataLocaleSaxHandler(DataLocaleDynamic pData, IAgtType pAgtType) {
      super(pAgtType);
      fData = pData;
    }
    
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if ("case" == pLocalName) {
        fData.addCase(pAttributes.getValue("lang"), xStartData(pAttributes));
      }
      return true;
    }
    
    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      if ("case" == pLocalName) {
        xEndData(pUri, pLocalName, pQName);
      }
    }
  }

  /**
   * Every evaluation method of this class throws. Values are only obtained from the
   * DataLocaleDynamicAgt that initDataForAgent returns.
   */
  @Override
  public final IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }

  @Override
  public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }
  
  @Override
  public final String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }
  
  @Override
  public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }

  @Override
  public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    throw LogMgr.newException("Méthode sans objet : voire la classe DataLocaleDynamicAgt.");
  }

  @Override
  public final IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
    // Builds one agent-bound data per case, in the same order as fCases, so index i of the array
    // matches case i. For example, with cases fr then en, vDatas[0] is the prepared fr data.
    IData[] vDatas = new IData[fCases.size()];
    for (int i = 0; i < vDatas.length; i++) {
      IData vData = fCases.get(i).fData;
      // The cast requires every case's data to be an IAgtData; any other kind fails here with a
      // ClassCastException.
      vDatas[i] = ((IAgtData)vData).initDataForAgent(pAgent, pXPathContext);
    }
    return new DataLocaleDynamicAgt(this, vDatas);
  }
  
  @Override
  public void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pDataResolver) throws Exception {
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      InputSource vInputSource = null;
      // The agent type doubles as the alias resolver. It is set on the caller's own source node
      // resolver, so that resolver keeps this alias resolver after the call.
      pDataResolver.getSrcNodeResolver().setAliasResolver((ISrcAliasResolver)pAgtType);
      vXmlReader.setEntityResolver(pDataResolver.getSrcNodeResolver());
      vInputSource = new InputSource(new StringReader(pValue));
      DataLocaleSaxHandler vHandler = new DataLocaleSaxHandler(this, pAgtType);
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vHandler.setResolver(pDataResolver);
      vXmlReader.parse(vInputSource);
    } finally {
      // Returns the pooled reader whether the parse succeeds or throws.
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
  }
  
  @Override
  public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception {
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
    InputStream vStream = pDocSource.newInputStream(false);
    try {
      // The resolver is rooted at the referenced document, so entities and relative paths inside
      // it resolve from that document rather than from the caller's context.
      ISrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(pDocSource, (ISrcAliasResolver)pAgtType);
      vXmlReader.setEntityResolver(vResolver);
      InputSource vInputSource = new InputSource(vStream);
      vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vResolver));
      DataLocaleSaxHandler vHandler = new DataLocaleSaxHandler(this, pAgtType);
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vHandler.setResolver(new DataResolver(vResolver));
      vXmlReader.parse(vInputSource);
      // Clearing the variable after a successful parse means the finally block closes the stream
      // itself only when parsing fails.
      vStream = null;
    } finally {
      if(vStream != null)vStream.close();
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
  }
  
  /**
   * Parses the case children in place on the parent's reader instead of opening a separate parse,
   * and returns true to report that the content was taken over.
   */
  @Override
  public boolean wSetValueParSaxHandler(IAgtType pCompType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pContextDonnee) throws Exception {
    DataLocaleSaxHandler vHandler = new DataLocaleSaxHandler(this, pCompType);
    vHandler.setResolver(pContextDonnee);
    vHandler.initSaxHandlerForChildren(pHandlerPere.getXMLReader());
    return true;
  }
}
