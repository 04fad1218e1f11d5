/*
 * Carries one avatar request through the service. The action code selects the service method to
 * run; the inputs are the options map, the uploaded stream and the inherited fParam; the resulting
 * path is left in fAvatar for the sender. GetAvatar reads the account named by fParam, while the
 * other actions always act on the current user's own account. Under enhanced security each action
 * first checks its own permission.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

public class SvcAvatarDialog extends SvcDialogBase {

  public static final String CDACTION_GetAvatar = "GetAvatar";
  public static final String CDACTION_PutMyImage = "PutMyImage";
  public static final String CDACTION_TryMyAvatar = "TryMyAvatar";
  public static final String CDACTION_SaveMyAvatar = "SaveMyAvatar";

  // INPUT
  protected Map<String, Object> fParamOptions;
  protected InputStream fParamStream;

  // OUTPUT
  protected Path fAvatar;

  // Constructeur //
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

  // fAvatar //
  public Path getAvatar() {
    return fAvatar;
  }


  @Override
  public SvcAvatar getService() {
    return (SvcAvatar) fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An exec frame may declare its own reader or sender; the avatar defaults apply only when it
    // declares none.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAvatarReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAvatarSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    // Permet d'acceder à avatar sans cdaction
    return SvcAvatarDialog.CDACTION_GetAvatar;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_GetAvatar.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.GetAvatar);
      }
      // fAvatar is null when the account name is refused or no avatar has been saved for it.
      fAvatar = getService().getAvatar(fParam);
    } else if (CDACTION_PutMyImage.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.PutMyImage);
      }
      // A null stream deletes the stored original instead of writing one.
      getService().saveOriginal(getContextUser().getAccount(), fParamStream);
    } else if (CDACTION_TryMyAvatar.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.TryMyAvatar);
      }
      fAvatar = getService().tryAvatar(getContextUser().getAccount(), fParamOptions);
    } else if (CDACTION_SaveMyAvatar.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAvatar_Perms.SaveMyAvatar);
      }
      fAvatar = getService().saveAvatar(getContextUser().getAccount(), fParamOptions);
    } else vResult = super.xExecuteDialog();
    return vResult;
  }

}
