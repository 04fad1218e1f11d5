/*
 * Supplies default behaviour for dialog parameter readers. The map and servlet entry points throw
 * an exception naming the dialog. The query-string entry point parses the string and hands the
 * resulting map to initDialogFromMap, so a subclass that overrides only that method handles both
 * forms. The protected helpers classify a request by its content-type prefix and HTTP method.
 */
package eu.velvevo.core.dialog;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Classe abstraite des initialiseurs de dialog.
 */
public abstract class ReaderParamsBase implements IReaderParamsQS, IReaderHttpRequest {

   @Override
   public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
      // The message is built from pDialog's toString.
      throw LogMgr.newException("Dialog '" + pDialog + "' does not implement initDialogFromMap().");
   }

   @Override
   public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
      // Throws through initDialogFromMap unless a subclass overrides that method.
      initDialogFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
   }

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      throw LogMgr.newException("Dialog '" + pDialog + "' does not implement initDialogFromServlet().");
   }

   @Override
   public boolean isInitFromServletFullyHandled() {
      return false;
   }

   protected boolean isContentTypeUrlEncoded(HttpServletRequest pRequest) {
      String vContentType = pRequest.getContentType();
      if (vContentType == null) {
         return false;
      }
      // Prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" counts, but different
      // letter case does not.
      if (vContentType.startsWith("application/x-www-form-urlencoded")) {
         return true;
      }
      return false;
   }

   protected boolean isMultipartRequest(HttpServletRequest pRequest) {
      // The method must equal "POST" exactly, so a multipart body sent with any other method gives
      // false.
      return pRequest.getMethod().equals("POST") && isContentTypeMultipartFormData(pRequest);
   }

   protected boolean isContentTypeMultipartFormData(HttpServletRequest pRequest) {
      String vContentType = pRequest.getContentType();
      if (vContentType == null) {
         return false;
      }
      if (vContentType.startsWith("multipart/form-data")) {
         return true;
      }
      return false;
   }
}
