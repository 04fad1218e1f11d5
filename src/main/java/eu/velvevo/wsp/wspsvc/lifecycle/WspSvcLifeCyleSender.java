/*
 * Writes the outcome of a WspSvcLifeCycleDialog to the HTTP response. getError is read first, and
 * only then the nodes from getSrcNodes. Their lifecycle states are serialized through a
 * JsonSerializer on a UTF-8 writer.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers a transition: 500 with the error, or the new state of each item ({refUri: state}). */
public class WspSvcLifeCyleSender extends SenderHttpResponseBase {

  public static final WspSvcLifeCyleSender SINGLETON = new WspSvcLifeCyleSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    WspSvcLifeCycleDialog vDialog = (WspSvcLifeCycleDialog) pDialog;
    // The error check comes first, so the node list is not read when the dialog failed.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    try {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      // Each key is the node's uri, and its state is read when the answer is sent.
      for (IWspSrc vNode : vDialog.getSrcNodes()) vJson.key(vNode.getSrcUri()).valString(SrcFeatureLifeCycle.getLcState(vNode));
      vJson.endObject();
    } finally {
      // Closed in finally, so a serialization failure still closes the writer.
      vWriter.close();
    }
  }
}
