/*
 * Servlet requests initialize nothing and leave the dialog as it is, while map and query-string
 * initialization still throw as inherited.
 */
package eu.velvevo.core.dialog;

import javax.servlet.http.HttpServletRequest;

public class ReaderParamsNone extends ReaderParamsBase {

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
   // On ne fait rien!
   }
}
