/*
 * Writes the dialog's result document to the HTTP response body as XML for GetManifests; other
 * actions send nothing. Any failure while serializing sets status 500 and is logged instead of
 * being rethrown.
 */
package eu.velvevo.wsp.service.cidprovider;

import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SvcCidProviderSender extends SenderHttpResponseBase {

  /**
   * Shared stateless instance the dialog returns when no serializer is declared.
   */
  public static final SvcCidProviderSender SINGLETON = new SvcCidProviderSender();


  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception{
    SvcCidProviderDialog vDialog = (SvcCidProviderDialog)pDialog;

    try{
      String vCdAction = vDialog.getCdAction();
      if(vCdAction.equals(SvcCidProviderDialog.CDACTION_GetManifests)) {
        Document vManifests = vDialog.getResultDocument();
        XMLSerializer vSer = new XMLSerializer();
        vSer.setOutputByteStream(pResp.getOutputStream());
        vSer.asDOMSerializer().serialize(vManifests);
      }
    }catch(Exception e){
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    }
  }

}
