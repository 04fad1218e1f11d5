package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the result of an executed dialog on the HTTP response.
 */
public interface ISenderHttpResponse {

  /**
   * Called once the dialog has been executed; it writes the status, headers and body.
   */
  void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

}
