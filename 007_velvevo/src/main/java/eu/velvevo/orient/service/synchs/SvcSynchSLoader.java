/*
 * Reads the XML declaration of a server synch service. The root element's code attribute selects
 * an existing SvcSynchS under that code or declares a new one in the universe, and its svcDbDriver
 * attribute is stored on it. synchObjectFactory tags then register factory instances on that
 * service, and other tags fall through to the base loader.
 */
package eu.velvevo.orient.service.synchs;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.orient.synch.ISynchObjectFactory;

import org.xml.sax.Attributes;

public class SvcSynchSLoader extends SvcLoaderBase {


  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;

    // Problems on the root are logged, not thrown, so loading continues and vResult stays true.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          // Chargement du service de synch serveur.
          IService vSvc = fUniverse.getService(vCode);
          if (vSvc != null && vSvc instanceof SvcSynchS) {
            fCurrentService = (SvcSynchS) vSvc;
          } else {
            fCurrentService = new SvcSynchS().declareInUniverse(fUniverse, vCode);
          }
          ((SvcSynchS) fCurrentService).setSvcDbDriverCode(pAttributes.getValue("svcDbDriver"));
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode()
              + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '"
            + "code" + "'.");
      }
    } else if (pLocalName == "synchObjectFactory") {
      String vCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      // Needs a public no-argument constructor on the named class. A missing type attribute or
      // class throws out of the method.
      ISynchObjectFactory vFactory = (ISynchObjectFactory) Class.forName(vType).newInstance();
      ((SvcSynchS) fCurrentService).addSynchObjectFactory(vCode, vFactory);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
