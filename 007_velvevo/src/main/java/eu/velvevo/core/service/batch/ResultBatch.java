/*
 * Sends the HTTP reply for one batch task. While the task is neither Finished nor Failed, it
 * replies 202 with the task id as plain text. Once the task is done, it builds an XML document in
 * memory holding the publishable context variables and the task's rich status. It then sends that
 * document with its length, Last-Modified and ETag headers.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResultBatch implements ISenderHttpResponse {

  protected IBatchTask fTask;

  public ResultBatch(IBatchTask pTask) {
    fTask = pTask;
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    IBatchTask.StatusTask vSt = fTask.getStatus();
    if (vSt != IBatchTask.StatusTask.Finished && vSt != IBatchTask.StatusTask.Failed) {
      pResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
      pResponse.addHeader("Content-Type", "text/plain");
      String vId = fTask.getId();
      int vLen = vId.length();
      pResponse.setContentLength(vLen);
      for (int i = 0; i < vLen; i++) {
        // Writes one byte per char, matching the declared length; a char above 0xFF keeps only its
        // low byte.
        pResponse.getOutputStream().write((byte) vId.charAt(i));
      }
    } else {
      pResponse.setStatus(HttpServletResponse.SC_OK);
      // Buffering in memory lets the byte length be known before the headers are set.
      OutputStreamBlob vBuf = new OutputStreamBlob();
      IXmlWriter vXmlWriter = new XmlWriterAppendable(new OutputStreamWriter(vBuf, "UTF-8"));
      vXmlWriter.writeHeaderXml("UTF-8");
      vXmlWriter.writeOpenTag("batch");
      BatchContext vContext = fTask.getContext();
      // Each publishable entry becomes <var key="name">value</var>; with no variables set, the
      // loop sees an empty map.
      for (Map.Entry<String, BatchContext.VarValue> vEntry : vContext.getVariables().entrySet()) {
        if (vEntry.getValue().isPublishable(vContext)) {
          vXmlWriter.writeStartTag("var");
          vXmlWriter.writeAttribute("key", vEntry.getKey());
          vXmlWriter.writeEndOpenTag();
          vEntry.getValue().publishValue(vXmlWriter, vContext);
          vXmlWriter.writeCloseTag("var");
        }
      }
      // The task's own status XML follows the variables inside <batch>.
      fTask.buildRichStatus(vXmlWriter);
      vXmlWriter.writeCloseTag("batch");
      // Closing flushes the UTF-8 encoder into the blob before its length is read.
      vXmlWriter.close();
      int vLen = (int) vBuf.getLength();
      pResponse.setContentLength(vLen);
      pResponse.setContentType("text/xml");
      long vLastUpdt = System.currentTimeMillis();
      pResponse.setDateHeader("Last-Modified", vLastUpdt);
      // For example, 512 bytes with a timestamp of 1000 give the tag "512-1000", quotes included.
      pResponse.setHeader("ETag", xGetETag(vLen, vLastUpdt));
      vBuf.writeIn(pResponse.getOutputStream());
      vBuf.closeStream();
    }
  }

  protected String xGetETag(int pLen, long pLastUpdate) {
    return "\"" + pLen + "-" + pLastUpdate + "\"";
  }
}
