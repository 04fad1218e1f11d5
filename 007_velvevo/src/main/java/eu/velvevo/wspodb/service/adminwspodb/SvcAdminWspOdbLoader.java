/*
 * Loads this service from an XML source: the root element's "code" attribute names the
 * SvcAdminWspOdb declared in the universe, and its "svcDbDriver" attribute sets the driver code.
 * Non-root elements go to the base loader.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcAdminWspOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        // A failure is only logged, and true is still returned, so loading goes on without this
        // service.
        try {
          fCurrentService = new SvcAdminWspOdb().declareInUniverse(fUniverse, vCode);
          ((SvcAdminWspOdb) fCurrentService).setSvcDbDriverCode(pAttributes.getValue("svcDbDriver"));
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a \u00e9chou\u00e9 lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        // A root without "code" declares nothing and is only logged.
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
