/*
 * Builds an export service from a SAX-parsed definition: the root element creates an SvcExport
 * registered in the universe under its code attribute, and other elements go to the base loader.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcExportLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExport();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A failed creation or registration is only logged, with the code and source URI, so the
        // root still returns true.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] {
            vCode, getCurrentSrcNode().getSrcUri()});
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
