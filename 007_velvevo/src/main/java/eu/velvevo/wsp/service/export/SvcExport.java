package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.gen.SendContent;

import java.util.Collections;

public class SvcExport extends SvcWspBase {
  /** Code du module d'export par défaut. */
  public static String sCodeModuleExport = "export";

  /** Code du module d'export. */
  protected IServiceData fCodeModuleExport = IServiceData.NULL;

  protected SendContent fSendContent;

  /** Accès aux fonctionnalités pour envoyer un export vers une url distante. */
  public SendContent getSendContent() {
    return fSendContent;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcExportDialog(this);
  }

  /**
   * fSendContent stays null unless a "remoteContent" service is registered, so getSendContent()
   * may return null. URL controls are set only when that service adapts to IUrlSecurityCtrl;
   * otherwise the list stays null, which sendContent treats as no URL check.
   */
  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IService vSvc = getUniverse().getService("remoteContent");
    if (vSvc != null) {
      fSendContent = new SendContent();
      if (vSvc instanceof ISvcRemoteContent) fSendContent.setSvcRemoteContent((ISvcRemoteContent) vSvc);
      IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
      if (vUrlCtrl != null) fSendContent.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
    }
  }

  /** Code du module servant à la sérialisation d'arbres en export. */
  public String getCodeModuleExport(IDialog pParamsContainer) throws Exception {
    return sCodeModuleExport;
  }
}
