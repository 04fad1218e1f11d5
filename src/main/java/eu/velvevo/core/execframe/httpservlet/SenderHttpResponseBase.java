package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the senders of service results: the response is marked as not cacheable, then
 * xSendDialogResult writes it. The static helpers write the usual answers (status only, error
 * message, UTF-8 text or XML).
 */
public abstract class SenderHttpResponseBase implements ISenderHttpResponse {

  /**
   * The no-cache headers are set first, before xSendDialogResult can commit the response by
   * writing its body; headers set after the commit would be lost.
   */
  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    xSendDialogResult(pDialog, pRequest, pResponse);
  }

  /**
   * Writes status, headers and body; the no-cache headers are already set.
   */
  protected abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  /**
   * Writer of the response body in UTF-8. It is the container's writer: what is written is sent
   * even if the writer is not closed, and closing it ends the response.
   */
  public static Writer getWriterUTF8(HttpServletResponse pResp) throws IOException {
    // The encoding must be set before getWriter is called, else the writer keeps the container's
    // default charset.
    pResp.setCharacterEncoding("UTF-8");
    return pResp.getWriter();
  }

  /**
   * XML writer on the response body in UTF-8, the XML declaration written first when
   * pWriteHeader is true.
   */
  public static IXmlWriter getXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    IXmlWriter vXmlWriter = new XmlWriterAppendable(getWriterUTF8(pResp));
    if (pWriteHeader)
      vXmlWriter.writeHeaderXml("UTF-8");
    return vXmlWriter;
  }

  /**
   * Status only, empty body.
   */
  public static void sendSimpleStatus(int pStatus, HttpServletResponse pResp) {
    pResp.setStatus(pStatus);
    // Content length 0 lets the container end the response with no body and no chunked encoding.
    pResp.setContentType("text/plain");
    pResp.setContentLength(0);
  }

  /**
   * Status 500, with the message written as XML when there is one.
   */
  public static void sendError500(ILogMsg pMsg, HttpServletResponse pResp) throws Exception {
    sendMsgWithStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pMsg, pResp);
  }

  /**
   * The given status, with the message written as XML when there is one (else an empty body).
   */
  public static void sendMsgWithStatus(int pStatus, ILogMsg pMsg, HttpServletResponse pResp) throws Exception {
    // No message: same answer as sendSimpleStatus, an empty text/plain body.
    if (pMsg == null) {
      sendSimpleStatus(pStatus, pResp);
      return;
    }
    pResp.setStatus(pStatus);
    // Status and content type are set before the writer is taken, with the same UTF-8 that
    // getXmlWriterUTF8 sets again.
    pResp.setContentType("text/xml; charset=UTF-8");
    IXmlWriter vXmlWriter = getXmlWriterUTF8(pResp, true);
    try {
      pMsg.writeAsXmlFormat(vXmlWriter, true);
    } finally {
      vXmlWriter.close();
    }
  }

}
