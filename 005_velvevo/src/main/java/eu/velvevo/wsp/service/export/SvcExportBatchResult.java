/*
 * Reports a batch send request's outcome from its HTTP status. A status of 400 or above counts as
 * Failed, and anything lower counts as Finished.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.batch.IBatchStatus;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

public class SvcExportBatchResult implements IBatchStatus {
  protected HttpRespSimpleStatus fSendReqResp;

  public SvcExportBatchResult(HttpRespSimpleStatus pSendReqResp) {
    fSendReqResp = pSendReqResp;
  }

  @Override
  public IBatchTask.StatusTask getStatus() {
    return fSendReqResp.getStatus() >= 400 ? IBatchTask.StatusTask.Failed : IBatchTask.StatusTask.Finished;
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // For example, status 404 produces an empty sendRequestError element with httpStatus 404,
    // while status 200 produces an empty sendRequestSuccess element with httpStatus 200.
    if (fSendReqResp.getStatus() >= 400)
      pXmlWriter.writeStartTag("sendRequestError");
    else
      pXmlWriter.writeStartTag("sendRequestSuccess");
    pXmlWriter.writeAttribute("httpStatus", Integer.toString(fSendReqResp.getStatus()));
    pXmlWriter.writeEndEmptyTag();
  }
}
