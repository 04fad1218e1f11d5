/*
 * Copies the "base", "candidate" and "config" request parameters onto an SvcXmlDiffDialog, as the
 * two XML texts and the name of the engine. It serves as the dialog's default params initializer
 * through one shared instance. An absent parameter is stored as null, as getParameter returns.
 */
package eu.velvevo.diff.service.xmldiff;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcXmlDiffReader extends ReaderParamsBase {
        public static final SvcXmlDiffReader SINGLETON = new SvcXmlDiffReader();
        static final String PARAM_BASE = "base";
        static final String PARAM_CANDIDATE = "candidate";
        static final String PARAM_CONFIG = "config";

        @Override
        public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
                SvcXmlDiffDialog vDialog = (SvcXmlDiffDialog)pDialog;
                vDialog.setParamBaseXmlStream(pRequest.getParameter(PARAM_BASE));
                vDialog.setParamCandidateXmlStream(pRequest.getParameter(PARAM_CANDIDATE));
                vDialog.setParamConfig(pRequest.getParameter(PARAM_CONFIG));
        }
}
