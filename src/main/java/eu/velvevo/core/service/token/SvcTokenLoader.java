/*
 * Builds an SvcToken of strings from the root service element and declares it in the universe
 * under the element's code, with the token life time from the tokenLifeTimeInS attribute when it
 * is given. A failure while building is logged against the source node, and the element is still
 * consumed; other elements go to the base loader.
 */
package eu.velvevo.core.service.token;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a token service:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.token.SvcTokenLoader" code="token" tokenLifeTimeInS="60"/&gt;
 * </pre>
 */
public class SvcTokenLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcToken<String> vSvc = new SvcToken<>();
        String vLifeTime = replaceSystemProps(pAttributes.getValue("tokenLifeTimeInS"));
        // A missing attribute keeps the default of 60000 ms; tokenLifeTimeInS="60" gives 60 *
        // 1000L = 60000 ms too.
        if (vLifeTime != null)
          vSvc.setTokenLifeTimeInS(ObjectConverter.getInt(vLifeTime));
        fCurrentService = vSvc;
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      // The root element counts as handled even when loading failed, so super never sees it.
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
