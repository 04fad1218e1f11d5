/*
 * Serves one action that issues a token for the context user's account and returns it as an HTTP
 * 200 plain-text UTF-8 response; any other action falls through to the base dialog.
 */
package eu.velvevo.core.service.token;

import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SvcTokenDialog extends SvcDialogBase {
  static public final @SafeCdAction String CDACTION_GetUserToken = "GetUserToken";
  
  /**
   * Set only by the GetUserToken branch and read back through getDialogResult after execution.
   */
  protected Object fDialogResult;
  
  public SvcTokenDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetUserToken;
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return null;
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }
  
  /**
   * Hook pour effectuer l'action du dialogue.
   * @return Ce dialogue si l'action a été traitée, sinon le résultat de la classe mère.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    
    String vCdAction = getCdAction();
    
    if(CDACTION_GetUserToken.equals(vCdAction)){
      // The root use permission is only required when enhanced security is enabled.
      if(ScSecurity.isEnhancedSecurity()){
        getUniverse().checkPermission(Root_Perms.use);
      }
      
      // The raw cast assumes the owning service is a SvcToken that hands out String tokens.
      SvcToken<String> vSvc = (SvcToken)getService();
      HttpRespGet vResult = new HttpRespGet(200);
      
      // The token bytes become the whole response body, served from memory.
      String vToken = vSvc.newToken(getContextUser().getAccount());
      byte [] vTk = vToken.getBytes(StandardCharsets.UTF_8);
      
      // Positionner le content type (simple calcul)
      vResult.setContentType("text/plain; charset=UTF-8");
      
      // L'inputstream de containtement
      vResult.setInputStream(new ByteArrayInputStream(vTk));
      
      fDialogResult = vResult;
      return this;
    }

    // Actions other than GetUserToken are delegated to the base class.
    return super.xExecuteDialog();
  }
 
}
