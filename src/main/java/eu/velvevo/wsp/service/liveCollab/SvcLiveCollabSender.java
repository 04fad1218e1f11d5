/*
 * Answers the live collaboration dialog in one of three ways, chosen from its action and its
 * connect token.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connect: &lt;liveCollab token="..." wsUrl="..."/&gt; (the client opens wsUrl?token=...), 503 when the
 * co-editing server did not accept the client; ReconnectServer: 204.
 */
public class SvcLiveCollabSender extends SenderHttpResponseBase {

  public static final SvcLiveCollabSender SINGLETON = new SvcLiveCollabSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcLiveCollabDialog vDialog = (SvcLiveCollabDialog) pDialog;
    // ReconnectServer is tested first, so it answers 204 whatever token the dialog holds.
    if (SvcLiveCollabDialog.CDACTION_RECONNECT_SERVER.equals(vDialog.getCdAction())) {
      sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
    } else if (vDialog.getConnectResponseToken() == null) {
      sendSimpleStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, pResp);
    } else {
      pResp.setContentType("text/xml; charset=UTF-8");
      // The token and the URL go out as attributes of a single empty element.
      IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
      try {
        vWriter.writeStartTag("liveCollab");
        vWriter.writeAttribute("token", vDialog.getConnectResponseToken());
        vWriter.writeAttribute("wsUrl", vDialog.getLiveCollabWsUrl());
        vWriter.writeEndEmptyTag();
      } finally {
        // The finally block closes the writer even when an attribute write fails.
        vWriter.close();
      }
    }
  }
}
