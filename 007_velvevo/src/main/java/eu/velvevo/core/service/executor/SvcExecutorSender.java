/*
 * Writes the HTTP response for an executor dialog after it has run. Find actions stream the
 * matching job handlers as a JSON array, calling findJobs at that point. Most actions that left no
 * job handler get status 404; otherwise the handler is written as a JSON object. Any exception
 * while writing sets status 500 and is logged rather than rethrown.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.executor.IJobHandler;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcExecutorSender extends SenderHttpResponseBase {
  
  public static final SvcExecutorSender SINGLETON = new SvcExecutorSender();
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExecutorDialog vDialog = (SvcExecutorDialog)pDialog;
    try {
      String vCdAction = vDialog.getCdAction();
      if(vCdAction.equals(SvcExecutorDialog.CDACTION_FindJobs) || vCdAction.equals(SvcExecutorDialog.CDACTION_FindMyJobs)) {
        pResp.setContentType("application/json; charset=UTF-8");
        // try-with-resources closes the writer, ending the body even when serialisation fails.
        try(Writer vWriter = getWriterUTF8(pResp)) {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.startArray();
          // A null iterator, as findJobs returns for an anonymous FindMyJobs caller or a missing
          // finder, still yields an empty array [].
          Iterator<IJobHandler> vIt= vDialog.findJobs();
          if(vIt != null)
            while(vIt.hasNext())
              vIt.next().toJson(vJsonWriter, true);
          vJsonWriter.endArray();
        }
      } else if(vCdAction.equals(SvcExecutorDialog.CDACTION_GetStats)) {
        pResp.setContentType("application/json; charset=UTF-8");
        try(Writer vWriter = getWriterUTF8(pResp)) {
          new JsonSerializer(vWriter).startObject().key("inQueue").valNumber(vDialog.getService().getJobStorage().countInQueueJobs()).key("failed").valNumber(vDialog.getService().getJobStorage().countFailedJobs()).endObject();
        }
      } else if(vDialog.getJobHandler() == null) {
        if(!vCdAction.equals(SvcExecutorDialog.CDACTION_FreezeExecutor))
          pResp.setStatus(404);
      } else {
        pResp.setContentType("application/json; charset=UTF-8");
        try(Writer vWriter = getWriterUTF8(pResp)) {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          if(vCdAction.equals(SvcExecutorDialog.CDACTION_DeleteJob))
            vJsonWriter.startObject().key("deleted").valBoolean(vDialog.isJobDeleted()).endObject();
          else if(vCdAction.equals(SvcExecutorDialog.CDACTION_MoveJobInQueue))
            vJsonWriter.startObject().key("offset").valNumber(vDialog.getJobOffsetAfterMove()).endObject();
          else
            vDialog.getJobHandler().toJson(vJsonWriter, false);
        }
      }
    } catch (Exception e) {
      // If part of the response was already committed, the servlet container ignores this status
      // change.
      pResp.setStatus(500);
      LogMgr.publishException(e);
    }
  }

}
