/*
 * Default base for dialog parameter readers. A query string is parsed into a map and passed to
 * initDialogFromMap, which does nothing here, so a subclass overrides it to fill the dialog.
 * Servlet-based init throws unless overridden, and both flags default to false. The protected
 * helpers test content type and method for subclasses choosing how to read the body.
 */
package eu.velvevo.core.dialog;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class ReaderParamsBase implements IReaderParamsQS, IReaderHttpRequest {

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {/*NOOP*/}

  @Override
  public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    initDialogFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    throw LogMgr.newException("Dialog '"+pDialog+"' does not implement initDialogFromServlet().");
  }

  @Override
  public boolean isInitFromServletFullyHandled() {
    return false;
  }

  @Override
  public boolean isCsrfGuardNeeded(IDialog pDialog) {
    return false;
  }
  
  protected boolean isContentTypeUrlEncoded(HttpServletRequest pRequest) {
    // Prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" counts; a missing
    // content type gives false.
    String vContentType = pRequest.getContentType();
    if (vContentType == null) {
      return false;
    } else if (vContentType.startsWith("application/x-www-form-urlencoded")) {
      return true;
    }
    return false;
  }

  protected boolean isMultipartRequest(HttpServletRequest pRequest) {
    // A multipart body needs both the POST method and a multipart/form-data content type, matched
    // by prefix so a trailing boundary parameter is accepted.
    return pRequest.getMethod().equals("POST") && isContentTypeMultipartFormData(pRequest);
  }

  protected boolean isContentTypeMultipartFormData(HttpServletRequest pRequest) {
    String vContentType = pRequest.getContentType();
    if (vContentType == null) {
      return false;
    } else if (vContentType.startsWith("multipart/form-data")) {
      return true;
    }
    return false;
  }
}
