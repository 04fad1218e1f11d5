package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads an adminServer service:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.adminServer.SvcAdminServerLoader" code="adminServer"&gt;
 *   &lt;!-- Universe preference shown by GetServerInfo under a key: --&gt;
 *   &lt;universePropertyShown key="appBuild" pref="app.build"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcAdminServerLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Read before the try, so the failure message can name the code.
      String vCode = pAttributes.getValue("code");
      // A failure is logged, not rethrown, so the rest of the file still loads.
      try {
        fCurrentService = new SvcAdminServer();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // The source URI is null when there is no current source.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
    } else if (pLocalName == "universePropertyShown") {
      // Only the pref name gets ${...} properties replaced; the key is used as written.
      getService().addUniversePropertyShown(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("pref")));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  protected SvcAdminServer getService() {
    return (SvcAdminServer) fCurrentService;
  }

}
