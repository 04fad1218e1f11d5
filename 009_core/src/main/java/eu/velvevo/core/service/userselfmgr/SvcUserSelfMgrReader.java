/*
 * Prepares userSelfMgr dialogs from HTTP requests: it stores the request and fills the user
 * properties map. It asks for a CSRF guard on the actions that change accounts, and lets logout by
 * GET through when the service allows it.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lecture des paramètres du service "userSelfMgr".
 *
 */
public class SvcUserSelfMgrReader extends ReaderParamsBase {

    public static final SvcUserSelfMgrReader SINGLETON = new SvcUserSelfMgrReader();

    /**
     * Le paramètre de requête contenant les propriétés d'un utilisateur.
     */
    public static final String PARAM_USERPROPS = "userProps";

    /**
     * A CSRF guard is asked for Create, AskForUpdate and UpdateUser only; other actions, such as
     * Login or Logout, return false.
     */
    public boolean isCsrfGuardNeeded(IDialog pDialog) {
        String vCdAction = pDialog.getCdAction();
        return (vCdAction.equals("Create") || vCdAction.equals("AskForUpdate") || vCdAction.equals("UpdateUser"));
    }


    @Override
    public void restrictOnGetMethod(ISvcDialog pDialog) {
        // Logout skips the base GET restriction only when the service's fLogoutAllowGET flag, set
        // from the logoutSteps element, is true; every other case goes to the base rule.
        if (pDialog.getCdAction().equals("Logout")) {
            SvcUserSelfMgr vSvc = (SvcUserSelfMgr) pDialog.getService();
            if (vSvc.fLogoutAllowGET) {
                return;
            }
        }
        super.restrictOnGetMethod(pDialog);
    }


    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {

        SvcUserSelfMgrDialog vDialog = (SvcUserSelfMgrDialog) pDialog;

        // Ajoute la requête http dans le dialog.
        vDialog.setParamRequest(pRequest);

        // The userProps parameter wins over the body. The body is parsed only when it has content
        // and is neither multipart nor URL-encoded form data. Otherwise the props map is empty
        // rather than null.
        String vProps = pRequest.getParameter(PARAM_USERPROPS);
        if (vProps != null) {
            vDialog.setParamProps((Map) CdmObjectBuilder.parseCdmOrJson(vProps));
        } else if (pRequest.getContentLength() > 0 && !isMultipartRequest(pRequest) && !isContentTypeUrlEncoded(pRequest)) {
            String vDatas = StreamUtils.buildString(pRequest.getReader());
            vDialog.setParamProps((Map) CdmObjectBuilder.parseCdmOrJson(vDatas));
        } else {
            vDialog.setParamProps(Collections.EMPTY_MAP);
        }
    }

}
