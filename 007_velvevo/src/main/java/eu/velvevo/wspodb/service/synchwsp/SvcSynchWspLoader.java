/*
 * Loads SvcSynchWsp declarations from an XML source. On the root element it reuses the service
 * already registered under the "code" attribute if that service is a SvcSynchWsp, otherwise it
 * declares a new one, then stores the "svcSynchClient" attribute as the client service code.
 * Nested elements go to the base workspace loader.
 */
package eu.velvevo.wspodb.service.synchwsp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcSynchWspLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          IService vSvc = fUniverse.getService(vCode);
          // A service of another type under the same code is replaced by a newly declared
          // SvcSynchWsp.
          if (vSvc != null && vSvc instanceof SvcSynchWsp) {
            fCurrentService = (SvcSynchWsp) vSvc;
          } else {
            fCurrentService = new SvcSynchWsp().declareInUniverse(fUniverse, vCode);
          }
          ((SvcSynchWsp) fCurrentService).setSvcSynchClientCode(pAttributes.getValue("svcSynchClient"));
        } catch (Exception e) {
          // Failures are logged and not rethrown, so parsing continues and fCurrentService keeps
          // whatever value it had before.
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        // A root without "code" is only logged; the method still returns true.
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() 
            + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
