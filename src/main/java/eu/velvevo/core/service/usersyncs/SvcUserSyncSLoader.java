/*
 * Builds a SvcUserSyncS from its service element. The root element creates the service and
 * declares it in the universe under its code. A userMgr child names the service that gives the
 * user manager. Every other element goes to the base loader.
 */
package eu.velvevo.core.service.usersyncs;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcUserSyncS}:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.usersyncs.SvcUserSyncSLoader" code="userSyncS"&gt;
 *   &lt;userMgr svcCd="…"/&gt; (optional: the universe's user manager by default)
 * &lt;/service&gt;
 * </pre>
 */
public class SvcUserSyncSLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        // A failure here is logged with the code and the source URI instead of being thrown, so
        // the rest of the file still loads.
        fCurrentService = new SvcUserSyncS();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    } else if (pLocalName == "userMgr") {
      ((SvcUserSyncS) fCurrentService).setSvcUserMgrCode(pAttributes.getValue("svcCd"));
      // The code is only stored here. SvcUserSyncS resolves it in initAndLinkSvcs, which throws
      // when the named service gives no user manager.
      return true;
    }
    // Elements other than the root and userMgr are left to SvcLoaderBase.
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
