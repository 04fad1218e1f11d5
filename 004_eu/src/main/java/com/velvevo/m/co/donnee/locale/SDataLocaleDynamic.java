/*
 * Service-side form of the language-dependent data. It fills its per-language cases from XML,
 * using a string, a referenced source or the parent parser's current element. Each value accessor
 * picks the case for the dialog through getBestCaseIndex and delegates to that case's data. The
 * case is chosen on every call, so one instance can serve dialogs in different languages.
 */
package com.velvevo.m.co.donnee.locale;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.donnee.XSaxHandlerSData;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SDataLocaleDynamic extends DataLocaleDynamic implements IServiceData {
  
  /**
   * Same case handling as the agent-side handler, but it passes the owner and data resolver to
   * XSaxHandlerSData instead of an agent type.
   */
  public static class DataLocaleSaxHandler extends XSaxHandlerSData {
    protected DataLocaleDynamic fData;

    public DataLocaleSaxHandler(DataLocaleDynamic pData, IDataResolver pDataResolver, Object pOwner) {
      super(pOwner, pDataResolver);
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
   * Each accessor below resolves the case anew from the dialog and forwards all arguments
   * unchanged to that case's data.
   */
  @Override
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    return getDataCase(pDialog).compute(pDialog, pOwner, pArguments, pAddOwnerToExecStack);
  }
  
  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getUrlRes(pDialog, pOwner, pArguments);
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getString(pDialog, pOwner, pArguments);
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getNode(pDialog, pOwner, pArguments);
  }

  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).isResRef(pDialog, pOwner, pArguments);
  }
  
  @Override
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    getDataCase(pDialog).writeValue(pWriter, pDialog, pOwner, pArguments);
  }
  
  @Override
  public void wSetValue(String pValue, IDataResolver pSrcNodeFrom, Object pOwner) throws Exception {
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      (new DataLocaleSaxHandler(this,pSrcNodeFrom, pOwner)).initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(new InputSource(new StringReader(pValue)));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);   
    }
  }
  
  @Override
  public void wSetValueParRef(ISrcNode pSrc, Object pOwner) throws Exception {
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
    InputStream vStream = pSrc.newInputStream(false);
    try {
      // No alias resolver is passed, since no agent type exists on the service side.
      ISrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(pSrc, null);    
      vXmlReader.setEntityResolver(vResolver);
      InputSource vInputSource = new InputSource(vStream);
      vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vResolver));
      DataLocaleSaxHandler vHandler = new DataLocaleSaxHandler(this, new DataResolver(vResolver), pOwner);
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(vInputSource);
      // After a successful parse the finally block no longer closes the stream; it closes it only
      // if parsing failed. The pooled reader is returned in both cases.
      vStream = null;
    } finally {
      if(vStream != null)vStream.close();
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
  }
  
  /**
   * Returning true tells HSDonneeMgr.parseData that the content was consumed, so it adds no
   * fallback XSaxHandlerToString.
   */
  @Override
  public boolean wSetValueParSaxHandler(IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes, Object pOwner) throws Exception {
    DataLocaleSaxHandler vHandler = new DataLocaleSaxHandler(this, pContextResolver, pOwner);
    vHandler.initSaxHandlerForChildren(pParentHandler.getXMLReader());
    return true;
  }
  
  /**
   * The index chosen by getBestCaseIndex must be a valid position in fCases, since it is used
   * directly for lookup.
   */
  protected IData getDataCase(IDialog pDialog) {
    return fCases.get(getBestCaseIndex(pDialog)).fData;
  }
}
