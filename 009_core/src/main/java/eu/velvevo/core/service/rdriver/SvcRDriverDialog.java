/*
 * Handles one request to the R driver service. It picks the action, QueryR by default, and checks
 * permissions when enhanced security is on. For QueryR it also takes the list of source ids out of
 * the params map. The view actions only check permission here. Stop requires system admin rights
 * and stops the single process. Reader and sender singletons are used only when the execution
 * frame declares none.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.List;
import java.util.Map;

public class SvcRDriverDialog extends SvcDialogBase {

  /**
   * Key in the params map whose value should be a List of source ids; a value that is not a List
   * fails the cast.
   */
  public static final String OPTKEY_sources = "sources";

  @SafeCdAction
  public static final String CDACTION_QueryR = "QueryR";

  @SafeCdAction
  public static final String CDACTION_ViewSources = "ViewSources";

  @SafeCdAction
  public static final String CDACTION_ViewAlgos = "ViewAlgos";


  protected Map<String, Object> fParams;
  protected List<String> fSources;


  public SvcRDriverDialog(IService pService) {
    super(pService);
  }

  public Map<String, Object> getParams() {
    return fParams;
  }

  public void setParams(Map<String, Object> pParamOptions) {
    fParams = pParamOptions;
  }

  protected String getDefaultCdAction() {
    return CDACTION_QueryR;
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcRDriverReader.SINGLETON;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcRDriverSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();

    if (vCdAction.equals(CDACTION_QueryR)) {
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcRDriver_Perms.QueryR);
      // Without params, fSources is left unchanged, which is null for a new dialog.
      if (fParams != null) fSources = (List<String>) fParams.get(OPTKEY_sources);
    } else if (vCdAction.equals(CDACTION_ViewSources)) {
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcRDriver_Perms.QueryR);
    } else if (vCdAction.equals(CDACTION_ViewAlgos)) {
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcRDriver_Perms.QueryR);
    } else if (vCdAction.equals("Stop")) {
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(Root_Perms.adminSyst);
      getSvc().fSingleProcess.stopProcess();
    }

    return this;
  }

  public String getAlgo() {
    return fParam;
  }

  public List<String> getSources() {
    return fSources;
  }

  public SvcRDriver getSvc() {
    return (SvcRDriver) fService;
  }
}
