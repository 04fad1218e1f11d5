package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcBackupNode}; its node is read by the loader its type names:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.backup.SvcBackupNodeLoader" code="slave"&gt;
 *   &lt;backupNode type="eu.velvevo.core.service.backup.RemoteSlaveBackupNodeLoader" nodeId="slave"&gt;
 *     &lt;remoteSvc url="http://host/s/u/backup"/&gt;
 *   &lt;/backupNode&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcBackupNodeLoader extends SvcLoaderBase {

  @SuppressWarnings("unchecked")
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcBackupNode();
      // The service is declared on the root element, so fCurrentService is already set when
      // backupNode is read.
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == "backupNode") {
      String vType = pAttributes.getValue("type");
      IFragmentSaxHandler vLoader;
      try {
        // The type names a loader class built with its no-argument constructor. It must be an
        // IFragmentSaxHandler, and an IObjectLoader of IBackupNode for the cast below.
        vLoader = (IFragmentSaxHandler) ClassLoading.forName(vType).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        // The failure is rethrown rather than only logged, with the type and the service code
        // added.
        throw LogMgr.addMessage(e, "Backup node loader '%s' can not be created in service '%s'.", vType, fCurrentService.getSvcCode());
      }
      vLoader.setContext(fContext);
      // The loader builds its node on this element, then reads the children.
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      ((SvcBackupNode) fCurrentService).setNode(((IObjectLoader<IBackupNode>) vLoader).getLoadedObject());
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
