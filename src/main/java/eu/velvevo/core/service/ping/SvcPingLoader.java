package eu.velvevo.core.service.ping;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a ping service: &lt;service type="eu.velvevo.core.service.ping.SvcPingLoader" code="ping"/&gt;.
 */
public class SvcPingLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // A failure is logged, not rethrown, so the rest of the file still loads.
      try {
        fCurrentService = new SvcPing();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // The source uri is logged as null when no source node is known.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      // True even when the service failed to load, so the root element still counts as handled.
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
