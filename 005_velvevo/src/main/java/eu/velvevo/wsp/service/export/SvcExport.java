/*
 * Export service that creates SvcExportDialog instances. Once services are linked, it prepares a
 * SendRequest bound to the universe's remoteContent service. It also holds a JSON-derived map of
 * target overrides, which SvcExportLoader fills from the service definition.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collections;
import java.util.Map;

public class SvcExport extends SvcWspBase {
  public static String sCodeModuleExport = "export";
  protected IServiceData fCodeModuleExport = IServiceData.NULL;
  /**
   * Stays null when no service named remoteContent exists, so callers of getSendContent must
   * handle null.
   */
  protected SendRequest fSendContent;
  protected Map<String, Object> fParamTargetOverride = null;

  public SendRequest getSendContent() {
    return fSendContent;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcExportDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IService vSvc = getUniverse().getService("remoteContent");
    if (vSvc != null) {
      fSendContent = new SendRequest();
      if (vSvc instanceof ISvcRemoteContent)
        fSendContent.setSvcRemoteContent((ISvcRemoteContent) vSvc);
      // The URL security control comes from the adapter lookup, regardless of whether the service
      // also implements ISvcRemoteContent.
      IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
      if (vUrlCtrl != null)
        fSendContent.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
    }
  }

  /**
   * The dialog is not consulted. The result is the static code, which starts as export unless that
   * static field is reassigned.
   */
  public String getCodeModuleExport(IDialog pDialog) throws Exception {
    return sCodeModuleExport;
  }

  public void setParamTargetOverride(Map<String, Object> pParamsJson) {
    fParamTargetOverride = pParamsJson;
  }

  public Map<String, Object> getParamTargetOverride() {
    return fParamTargetOverride;
  }
}
