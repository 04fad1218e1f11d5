package eu.velvevo.core.service.authenticator;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the authenticator of a sub-universe that uses the authenticator of the same code in its
 * parent universe:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.authenticator.SvcAuthenticatorSlaveLoader" code="authenticator"/&gt;
 * </pre>
 */
public class SvcAuthenticatorSlaveLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element only creates the service and declares it. Its code must be the code of the
    // authenticator in the parent universe.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcAuthenticatorSlave();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
