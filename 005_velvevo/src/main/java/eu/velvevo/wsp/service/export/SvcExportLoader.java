/*
 * SAX loader for an export service definition. The root element creates a SvcExport and registers
 * it in the universe under its code attribute. Text inside a paramTargetOverride child is
 * collected and parsed as JSON into the service's target override map. Other child elements go to
 * the base loader. The characters callback and the end-element handler share fStrBuilder, which
 * exists only after a paramTargetOverride start tag.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SvcExportLoader extends SvcWspBaseLoader {
  protected StringBuilder fStrBuilder;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExport();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A failed declaration is logged with the code and the source URI instead of aborting the
        // load.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] { vCode, getCurrentSrcNode().getSrcUri() });
      }
    } else {
      if (pLocalName.equals("paramTargetOverride")) {
        fStrBuilder = new StringBuilder(256);
      } else {
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
    return vResult;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fStrBuilder != null)
      fStrBuilder.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    try {
      if (pLocalName == "paramTargetOverride") {
        // An element with no text leaves the override unset.
        if (fStrBuilder.length() > 0) {
          Map<String, Object> vJson = (Map<String, Object>) new JsonParser().parseValue(fStrBuilder);
          ((SvcExport) fCurrentService).setParamTargetOverride(vJson);
        }
      }
    } catch (Exception e) {
      LogMgr.addMessage(e, "Parsing json paramTargetOverride failed : " + fStrBuilder);
      throw e;
    }
  }
}
