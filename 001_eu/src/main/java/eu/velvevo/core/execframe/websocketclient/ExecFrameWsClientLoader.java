/*
 * Reads WebSocket client configuration. An "executionFrame" element picks the existing
 * ExecFrameWsClient with that code, or creates and registers one. Each later "wsServer" element
 * adds an end point to that frame, so it must come after an "executionFrame" element. Any other
 * element returns false.
 */
package eu.velvevo.core.execframe.websocketclient;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

public class ExecFrameWsClientLoader extends UniverseSubLoaderBase {
  protected ExecFrameWsClient fExecFrame;

  public ExecFrameWsClientLoader() {
  }

  public ExecFrameWsClientLoader(ExecFrameWsClient pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "executionFrame") {
      String vCode = pAttributes.getValue("code");
      IExecFrame vExecFrame = fUniverse.getExecFrame(vCode);
      if (vExecFrame != null && vExecFrame instanceof ExecFrameWsClient) {
        fExecFrame = (ExecFrameWsClient) vExecFrame;
      } else {
        fExecFrame = new ExecFrameWsClient(fUniverse, vCode);
        fUniverse.addExecFrame(fExecFrame);
      }
    } else if (pLocalName == "wsServer") {
      String vRemoteId = pAttributes.getValue("remoteId");
      // The remote id always starts with "@": "abc" becomes "@abc", and a missing id becomes "@".
      if(vRemoteId == null) {
        vRemoteId = "@";
      } else if (!vRemoteId.startsWith("@")) {
        vRemoteId = "@" + vRemoteId;
      }
      String vUrl = replaceSystemProps(pAttributes.getValue("endPointUrl"));
      // keepOpen is true unless the attribute is explicitly false, which includes when it is
      // absent.
      EndPointServer vEndPoint = new EndPointServer(fExecFrame, vRemoteId, vUrl).setKeepOpen(!Options.isFalse(pAttributes.getValue("keepOpen")));
      String vPingMsg = pAttributes.getValue("pingMsg");
      if(vPingMsg != null) {
        // With no pingMaxDelayInS the default is 280 s, which setPingMsg turns into 46 cycles.
        vEndPoint.setPingMsg(vPingMsg, ObjectConverter.getInt(pAttributes.getValue("pingMaxDelayInS"), 280));
      }
      // A second wsServer with the same remote id replaces the first.
      fExecFrame.addEndPoint(vEndPoint);
    } else {
      return false;
    }
    return true;
  }
}
