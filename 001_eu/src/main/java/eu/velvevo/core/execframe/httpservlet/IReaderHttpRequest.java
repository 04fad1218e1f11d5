/*
 * Declares how a reader fills a dialog from a servlet request and reports OPTIONS handling,
 * CSRF-guard need and GET-method restriction.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;

public interface IReaderHttpRequest {

  void initDialogFromServlet(IDialog pDialog, HttpServletRequest pReq, String pLocale4Dialog) throws Exception;

  boolean isInitFromServletFullyHandled();

  boolean isOptionsMethodHandled();

  boolean isCsrfGuardNeeded(IDialog pDialog);

  void restrictOnGetMethod(ISvcDialog pSvcDialog);

}
