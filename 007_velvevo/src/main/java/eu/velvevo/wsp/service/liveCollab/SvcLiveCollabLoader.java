/*
 * Builds a SvcLiveCollab while SAX-parsing a service declaration. The root element creates the
 * service and declares it in the universe under its code attribute. Each known child element turns
 * its attributes into an IServiceData and passes it to the matching setter. Any other element is
 * handed to the base loader, whose result is returned.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcLiveCollabLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcLiveCollab();
        // A failure is logged with the code and source URI, and parsing carries on.
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName.equals("distantServer"))
      ((SvcLiveCollab) fCurrentService).setDistantServer(xNewData(pAttributes));
    else if (pLocalName.equals("serverScriptPath"))
      ((SvcLiveCollab) fCurrentService).setServerScriptPath(xNewData(pAttributes));
    else if (pLocalName.equals("serverPort"))
      ((SvcLiveCollab) fCurrentService).setServerPort(xNewData(pAttributes));
    else if (pLocalName.equals("serverConnectUrl"))
      ((SvcLiveCollab) fCurrentService).setServerConnectUrl(xNewData(pAttributes));
    else if (pLocalName.equals("serverLogPath"))
      ((SvcLiveCollab) fCurrentService).setServerLogPath(xNewData(pAttributes));
    else if (pLocalName.equals("serverLogDebug"))
      ((SvcLiveCollab) fCurrentService).setServerLogDebug(xNewData(pAttributes));
    else if (pLocalName.equals("nodeJsExePath"))
      ((SvcLiveCollab) fCurrentService).setNodeJsExePath(xNewData(pAttributes));
    else if (pLocalName.equals("nodeJsLibPath"))
      ((SvcLiveCollab) fCurrentService).setNodeJsLibPath(xNewData(pAttributes));
    else if (pLocalName.equals("nodeJsDebugMode"))
      ((SvcLiveCollab) fCurrentService).setNodeDebugMode(xNewData(pAttributes));
    else
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);

    return vResult;
  }
}
