/*
 * Runs one remote-content action per request and keeps its outcome in fields for the sender to
 * write out. The action comes from the cdAction, with MigrateUrls as the default. The URL actions
 * (migrate, alias, check reachability) read fParamUrls, which SvcRemoteContentReader fills unless
 * the exec frame declares another initializer. GetContent instead forwards fParamRequest through
 * SendRequest, and getDialogResult then returns that page result in place of
 * SvcRemoteContentSender. Before any action runs, the service-level permission is checked; each
 * action's own permission is checked only under enhanced security.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SvcRemoteContentDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_MigrateUrls = "MigrateUrls";
  @SafeCdAction
  public static final String CDACTION_AliasUrls = "AliasUrls";
  @SafeCdAction
  public static final String CDACTION_GetResDesc = "GetResDesc";
  @SafeCdAction
  public static final String CDACTION_CheckReachableUrls = "CheckReachableUrls";
  @SafeCdAction
  public static final String CDACTION_GetContent = "GetContent";
  /**
   * Request map used only by GetContent, which passes it unchanged to SendRequest.
   */
  protected Map<String, Object> fParamRequest;
  /**
   * Input for MigrateUrls, AliasUrls and CheckReachableUrls; it must be non-null before those
   * actions run, since each reads its size.
   */
  protected List<String> fParamUrls;
  protected List<Map<String, String>> fParamUrlsToTest;
  protected List<String> fMigratedUrls;
  /**
   * Parallel to fParamUrls: index i holds whether URL i is requestable.
   */
  protected Boolean[] fReachableUrls;
  protected Map<String, Object> fTestedUrls;
  protected List<String> fAlliasedUrls;
  /**
   * Set only by GetContent; once non-null it takes over the dialog result.
   */
  protected Object fPageResult;

  public SvcRemoteContentDialog(SvcRemoteContent pService) {
    super(pService);
  }

  public List<String> getParamUrls() {
    return fParamUrls;
  }

  public void setParamUrls(List<String> pUrls) {
    fParamUrls = pUrls;
  }

  public Map<String, Object> getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(Map<String, Object> pParamRequest) {
    fParamRequest = pParamRequest;
  }

  @Override
  public SvcRemoteContent getService() {
    return (SvcRemoteContent) fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A frame-declared initializer wins; otherwise the shared reader parses servlet or map
    // parameters.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcRemoteContentReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    if (fPageResult != null)
      return fPageResult;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcRemoteContentSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_MigrateUrls;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    SvcRemoteContent vSvc = (SvcRemoteContent) fService;
    // The service's permission name is resolved first, and an unknown name fails with ScException
    // instead of being skipped. This check covers every action, including those handed to the base
    // class.
    if (vSvc.getPerm() != null) {
      IPermission vPerm = getUniverse().getPermissionMgr().getIfExist(vSvc.getPerm());
      if (vPerm == null) {
        throw new ScException("Unknown permission : " + vSvc.getPerm());
      }
      getUniverse().checkPermission(vPerm);
    }
    if (CDACTION_MigrateUrls.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcRemoteContent_Perms.MigrateUrls);
      }
      fMigratedUrls = new ArrayList<>(fParamUrls.size());
      for (int i = 0; i < fParamUrls.size(); i++) {
        // Each URL is unaliased before migration, so migrate rules see the resolved form; the
        // output keeps input order and size.
        fMigratedUrls.add(getService().migrateUrl(getService().unaliasUrl(fParamUrls.get(i))));
      }
    }
    else if (CDACTION_AliasUrls.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcRemoteContent_Perms.AliasUrls);
      }
      fAlliasedUrls = new ArrayList<>(fParamUrls.size());
      for (int i = 0; i < fParamUrls.size(); i++) {
        // Output list matches the input list one to one, in the same order.
        fAlliasedUrls.add(getService().aliasUrl(fParamUrls.get(i)));
      }
    }
    else if (CDACTION_GetResDesc.equals(vCdAction)) {
      // Nothing is computed here; the sender builds the description while writing the response.
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcRemoteContent_Perms.GetResDesc);
      }
    }
    else if (CDACTION_CheckReachableUrls.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcRemoteContent_Perms.CheckReachableUrls);
      }
      fReachableUrls = new Boolean[fParamUrls.size()];
      for (int i = 0; i < fParamUrls.size(); i++) {
        // For example, three input URLs give a three-element array, each entry filled by
        // isRequestable.
        fReachableUrls[i] = getService().isRequestable(fParamUrls.get(i));
      }
    }
    else if (CDACTION_GetContent.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcRemoteContent_Perms.GetContent);
      }
      SendRequest vReq = new SendRequest(getService());
      // The dialog itself is passed along with the request map, and the returned object becomes
      // the dialog result.
      fPageResult = vReq.sendRequest(fParamRequest, this);
    }
    else {
      // Actions not handled here go to the base dialog, which supplies the returned dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  public List<String> getMigratedUrls() {
    return fMigratedUrls;
  }

  public Boolean[] getReachableUrls() {
    return fReachableUrls;
  }

  public Map<String, Object> getTestedUrls() {
    return fTestedUrls;
  }

  public List<String> getAliasedUrls() {
    return fAlliasedUrls;
  }

  public void setParamUrlsToTest(List<Map<String, String>> pParamUrls) {
    fParamUrlsToTest = pParamUrls;

  }

}
