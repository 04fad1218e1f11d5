package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcAuthCas}:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.authcas.SvcAuthCasLoader" code="casAuth"
 *     casUrl="https://cas.example.com/cas" sessionMgrSvcCd="session" SLOEnabled="true" redirectUrl="/"/&gt;
 * </pre>
 *
 * casUrl: base URL of the CAS server; sessionMgrSvcCd: the session service (an ISessionMgrHandler)
 * whose sessions the exec frame's auth connector reads; SLOEnabled: close the session when CAS posts
 * its logoutRequest (default false); redirectUrl: where the browser goes once signed in (default
 * "/").
 */
public class SvcAuthCasLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element builds the service; any deeper element goes to the base loader.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcAuthCas vSvc = new SvcAuthCas();
        vSvc.setCasUrl(replaceSystemProps(pAttributes.getValue("casUrl")));
        vSvc.setSessionMgrSvcCd(replaceSystemProps(pAttributes.getValue("sessionMgrSvcCd")));
        // Single logout is on only when the attribute reads as true.
        vSvc.setSLOEnabled(Options.isTrue(pAttributes.getValue("SLOEnabled")));
        String vRedirect = replaceSystemProps(pAttributes.getValue("redirectUrl"));
        // Without redirectUrl, the service keeps its own default.
        if (vRedirect != null) vSvc.setRedirectUrl(vRedirect);
        fCurrentService = vSvc;
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
