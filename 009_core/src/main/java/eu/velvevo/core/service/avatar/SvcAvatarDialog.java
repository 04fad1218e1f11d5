/*
 * Runs the avatar service's four actions for one request. A reader first fills the image stream or
 * the option map. xExecuteDialog then picks the action by its code, checks the matching permission
 * when enhanced security is on, and calls the service. A sender finally writes out the resulting
 * avatar path. The reader and sender come from the exec frame when it declares one, and otherwise
 * from the shared singletons. With no action code GetAvatar runs, and codes outside the four go to
 * the base dialog.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

public class SvcAvatarDialog extends SvcDialogBase {
  
  /**
   * Of the four action codes, only GetAvatar is marked SafeCdAction; the other three act on the
   * calling user's own account.
   */
  @SafeCdAction public static final String CDACTION_GetAvatar = "GetAvatar";
  public static final String CDACTION_PutMyImage = "PutMyImage";
  public static final String CDACTION_TryMyAvatar = "TryMyAvatar";
  public static final String CDACTION_SaveMyAvatar = "SaveMyAvatar";
  
  /**
   * Options parsed from the request for TryMyAvatar and SaveMyAvatar; they stay null for the other
   * actions.
   */
  protected Map<String, Object> fParamOptions;
  /**
   * Uploaded image for PutMyImage, set by the reader from the image part or from the raw request
   * body.
   */
  protected InputStream fParamStream;
  
  /**
   * File produced by GetAvatar, TryMyAvatar or SaveMyAvatar; PutMyImage leaves it unset, and the
   * sender treats null as no avatar.
   */
  protected Path fAvatar;

  public SvcAvatarDialog(SvcAvatar pService) {
    super(pService);
  }

  public Map<String, Object> getParamOptions() {
    return fParamOptions;
  }
  public void setParamOptions(Map<String, Object> pParamCriterions) {
    fParamOptions = pParamCriterions;
  }
  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }
  
  public Path getAvatar() {
    return fAvatar;
  }
  
  @Override
  public SvcAvatar getService() {
    return (SvcAvatar) fService;
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAvatarReader.SINGLETON;
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAvatarSender.SINGLETON;
  }
  
  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetAvatar;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Returning this dialog lets the sender read fAvatar from it afterwards.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_GetAvatar.equals(vCdAction)) {
      // Permission checks run only under enhanced security; otherwise each action goes straight to
      // the service.
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.GetAvatar);
      }
      // Looks up by the inherited fParam, whereas the three other actions work on the context
      // user's account.
      fAvatar = getService().getAvatar(fParam);
    } else if(CDACTION_PutMyImage.equals(vCdAction)){
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.PutMyImage);
      }
      getService().saveOriginal(getContextUser().getAccount(), fParamStream);
    } else if(CDACTION_TryMyAvatar.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.TryMyAvatar);
      }
      fAvatar = getService().tryAvatar(getContextUser().getAccount(), fParamOptions);
    } else if(CDACTION_SaveMyAvatar.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.SaveMyAvatar);
      }
      fAvatar = getService().saveAvatar(getContextUser().getAccount(), fParamOptions);
    } else {
      // Codes outside the four fall back to the base dialog, and its returned dialog is used.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }
  
}
