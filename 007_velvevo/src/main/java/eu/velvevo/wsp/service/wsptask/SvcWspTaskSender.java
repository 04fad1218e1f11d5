/*
 * Writes the HTTP response for a task dialog, choosing the output from the dialog's action code.
 * "GetTasks" and "FindTasks" return a list, either as a JSON array of field objects or, for format
 * "stream" or "download", as the raw content of exactly one task through an HttpRespGet. Every
 * other action returns one task as a single JSON object, or an empty text body when no task is
 * set. A dialog error is always sent through sendError500 before any body is written. Fields come
 * from the "fields" request parameter or sDefaultFieldKeys, and writeFields turns the filled
 * collector into one JSON object.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.webdav.HttpRespGet;

import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspTaskSender extends SenderHttpResponseBase {
  /**
   * Shared instance; no per-request state is kept in fields, so one sender can serve every
   * request.
   */
  public static final SvcWspTaskSender SINGLETON = new SvcWspTaskSender();
  /**
   * Field-key spec used when the request has no "fields" parameter; it is public and mutable, so
   * changing it alters the default for all later responses.
   */
  public static String sDefaultFieldKeys = "basis*item";
  protected static Pattern sTargetSeparator = Pattern.compile(";");

  @SuppressWarnings("deprecation")
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // Any action other than the two list actions is answered as a single-task response.
    if (!vCdAction.equals("GetTasks") && !vCdAction.equals("FindTasks")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else if (vDialog.getTask() != null) {
        ISrcTask vTask = vDialog.getTask();
        pResp.setContentType("text/plain; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          String vFieldKeys = pReq.getParameter("fields");
          if (vFieldKeys == null)
            vFieldKeys = sDefaultFieldKeys;
          // The collector is built from the key spec and then filled from the task, so only the
          // requested keys can appear in the JSON.
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          SrcFeatureFields.fillFields(vTask, vFields);
          writeFields(vTask, vFields, vJsonWriter);
        } finally {
          // Closing in finally releases the writer even when field collection or serialization
          // throws.
          vWriter.close();
        }
      } else {
        // No error and no task: a text/plain body of length zero is sent.
        pResp.setContentType("text/plain");
        pResp.setContentLength(0);
      }
    } else {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
        return;
      }
      List<ISrcTask> vTasks = vDialog.getTasks();
      String vFormat = pReq.getParameter("format");
      // A missing format is treated as JSON.
      if (vFormat == null || vFormat.equals("JSON")) {
        pResp.setContentType("text/plain; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        try {
          String vFieldKeys = pReq.getParameter("fields");
          if (vFieldKeys == null)
            vFieldKeys = sDefaultFieldKeys;
          // One collector is reused for the whole list; resetDatas before each task keeps values
          // from the previous task out of the next object.
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          vJsonWriter.startArray();
          for (ISrcTask vTask : vTasks) {
            try {
              vFields.resetDatas();
              SrcFeatureFields.fillFields(vTask, vFields);
              writeFields(vTask, vFields, vJsonWriter);
            } catch (Exception e) {
              LogMgr.publishException(e, "Build srcFields failed for task : " + vTask.getActId());
            }
          }
          vJsonWriter.endArray();
        } finally {
          vWriter.close();
        }
      } else if (vFormat.equals("stream") || vFormat.equals("download")) {
        // Stream and download need exactly one task: for a list of 0 or 2 tasks vTask is null and
        // a 500 is sent.
        ISrcTask vTask = vTasks.size() == 1 ? vTasks.get(0) : null;
        if (vTask == null) {
          sendError500(vDialog.getError(), pResp);
          return;
        }
        HttpRespGet vResult = new HttpRespGet();
        vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vTask));
        vResult.setContentType(vTask.getContentType());
        vResult.setLength(vTask.getContentSize());
        vResult.setLastModifDate(vTask.getLastModif());
        // Only "download" sets a file name from the task's content name; "stream" sends the same
        // content and headers without it.
        if (vFormat.equals("download"))
          vResult.setDownloadNameFile(vTask.getContentName());

        vResult.sendDialogResult(vDialog, pReq, pResp);
      } else {
        // An unknown format is logged as a warning and answered with a 500 carrying no message.
        LogMgr.publishException("Format unknown : " + vFormat, ILogMsg.LogType.Warning);
        // send 500
        sendError500(null, pResp);
        return;
      }
    }

  }
  /**
   * Emits one JSON object with a key/value pair per collector key, in the collector's iteration
   * order, skipping null values; with keys a and b where b is null the output is {"a":...}.
   */
  protected void writeFields(ISrcTask pTask, IDatasCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.startObject();
    pFields.startIterate();
    String vKey = pFields.nextDataKey();
    while (vKey != null) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
      vKey = pFields.nextDataKey();
    }
    pJsonWriter.endObject();
  }

}
