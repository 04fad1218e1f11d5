/*
 * Builds a SvcAdminOdb from the root element of a service definition read by SAX. The code
 * attribute names the service and svcDbDriver links its driver. The optional checkDbAutoFilePath
 * and backupPath attributes are expanded through replaceSystemProps before being set. Non-root
 * elements go to the base loader.
 */
package eu.velvevo.orient.service.adminodb;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcAdminOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      final String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        // A failure while configuring is logged with the service code and source. It does not stop
        // parsing, and the method still returns true.
        try {
          fCurrentService = new SvcAdminOdb().declareInUniverse(fUniverse, vCode);
          ((SvcAdminOdb) fCurrentService).setSvcDbDriverCode(pAttributes.getValue("svcDbDriver"));

          final String vPath = pAttributes.getValue("checkDbAutoFilePath");
          if (vPath != null) {
            ((SvcAdminOdb) fCurrentService).setCheckDbAutoFilePath(replaceSystemProps(vPath));
          }
          final String vBackupPath = pAttributes.getValue("backupPath");
          if (vBackupPath != null) {
            ((SvcAdminOdb) fCurrentService).setBackupPath(replaceSystemProps(vBackupPath));
          }
        } catch (final Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        // Without a code no service is declared; only the error is logged.
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
