/*
 * Sends a WebDAV 207 Multi-Status reply. The XML document is built as UTF-8 in an in-memory
 * buffer, with a D:multistatus root declaring the DAV: namespace. Subclasses fill in the
 * D:response elements through xWriteResponses. Buffering first lets the exact byte length be set
 * as Content-Length before any body byte is sent, and lets the whole document be traced when the
 * trace point is enabled.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.Utf8Writer;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// redefini par exemple par
// HttpRespCopyMoveDel qui récapitule les infos sur plusieurs réponses

public abstract class HttpRespMultiStatus implements ISenderHttpResponse {

  public static String sEncodingUrl = "iso-8859-1";

  public static final TracePoint sTrace = TraceMgr.register(HttpRespMultiStatus.class.getName(), "Trace les r\u00e9sultats 'multistatus' des requ\u00eates webdav.");

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    pResponse.setStatus(207);
    pResponse.setContentType("text/xml; charset=UTF-8");
    IXmlWriter vXmlWriter = null;
    // The whole document is built in memory first, so its length is known before sending.
    OutputStreamBlob vBuf = new OutputStreamBlob();
    try{
      Writer vWriter = new Utf8Writer(vBuf); // TODO adapt for encoding
      vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml("UTF-8") ;
      vXmlWriter.writeStartTag("D:multistatus");
      vXmlWriter.writeAttribute("xmlns:D", "DAV:");
      vXmlWriter.writeEndOpenTag();
      xWriteResponses(vXmlWriter, pRequest);
      vXmlWriter.writeCloseTag("D:multistatus");
      // Closing the writer pushes any pending characters into the buffer before its length is read
      // and it is traced.
      vWriter.close();
      if(sTrace.isEnabled()) LogMgr.publishTrace(vBuf.toString());
      // Note setContentLength sur int mais ne lance pas d'exception en cas de dépassement
      pResponse.setContentLength((int)vBuf.getLength());
      // The body is sent only after the status, content type and length are set.
      vBuf.writeIn(pResponse.getOutputStream());
    }finally{
      // The buffer is released even when writing the XML throws.
      vBuf.closeStream();
    }
  }

  /**
   * Called between the opening and closing D:multistatus tags; implementations append their
   * D:response elements to the writer.
   */
  public abstract void xWriteResponses(IXmlWriter pWriter, HttpServletRequest pRequest) throws Exception;
}
