/*
 * Sends a WebDAV error response with a status code, 500 by default, either as an XML rendering of
 * an attached log message or through the container's sendError with the status text. Constructors
 * and setters set the status, the message and the XML flag before sendDialogResult runs. Server
 * errors are also traced while the trace point is on.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRespError implements ISenderHttpResponse {
  public static TracePoint sTrace = TraceMgr.register(HttpRespError.class.getName(), "Trace les résultats en erreur d'une requête Webdav.", true);

  protected int fError = 500;
  protected ILogMsg fLogMsg = null;
  /**
   * False by default, so the XML body has to be asked for.
   */
  protected boolean fSendXmlLog;

  public HttpRespError() {
  }

  public HttpRespError(int pError) {
    fError = pError;
  }

  public HttpRespError(int pError, ILogMsg pMessage) {
    fError = pError;
    fLogMsg = pMessage;
  }

  public boolean isSendXmlLog() {
    return fSendXmlLog;
  }

  /**
   * Returns this so the flag can be chained after a constructor.
   */
  public HttpRespError setSendXmlLog(boolean pSendXmlLog) {
    fSendXmlLog = pSendXmlLog;
    return this;
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse); // pas de cache lors des requetes webdav
    // The XML body needs both the flag and a message; otherwise sendError is used and the
    // container produces the body.
    if (fSendXmlLog && fLogMsg != null) {
      pResponse.setStatus(fError);
      Writer vWriter = new OutputStreamWriter(pResponse.getOutputStream());
      try {
        fLogMsg.writeAsXmlFormat(new XmlWriterAppendable(vWriter), true);
      } catch (Exception e) {
        LogMgr.publishException(e);
      } finally {
        // Closing in finally flushes the buffered characters and releases the response stream even
        // when writing the XML failed. Write errors are logged rather than thrown.
        vWriter.close();
      }
    } else {
      pResponse.sendError(fError, WebdavConstant.getStatusText(fError));
    }
    // Only codes of 500 and above are traced, and the log message is published again only while
    // tracing is enabled.
    if (fError >= 500) {
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("Error Response : " + fError + " - " + WebdavConstant.getStatusText(fError));
        if (fLogMsg != null) {
          LogMgr.publishMessage(fLogMsg);
        }
      }
    }
  }

  public ILogMsg getLogMessage() {
    return fLogMsg;
  }

  public int getError() {
    return fError;
  }

  public void setError(int pError) {
    fError = pError;
  }

  public void setLogMessage(ILogMsg pMessage) {
    fLogMsg = pMessage;
  }

}
