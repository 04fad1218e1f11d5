/*
 * Generation service that, once linked, creates a SendContent helper only when the universe has a
 * "remoteContent" service. Otherwise getSendContent returns null. The helper connects through that
 * service if it implements ISvcRemoteContent, and uses its adapted IUrlSecurityCtrl as the sole
 * URL control.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collections;

public class SvcWspGen extends SvcWspBase {
  protected boolean fSharedGen = false;
  protected SendContent fSendContent;

  public boolean isSharedGen() {
    return fSharedGen;
  }
  
  public SendContent getSendContent() {
    return fSendContent;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcWspGenDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IService vSvc = getUniverse().getService("remoteContent");
    if (vSvc != null) {
      fSendContent = new SendContent();
      if (vSvc instanceof ISvcRemoteContent) fSendContent.setSvcRemoteContent((ISvcRemoteContent) vSvc);
      IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
      // With no adapted control the list stays null, so SendContent performs no URL check at all.
      if (vUrlCtrl != null) fSendContent.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
    }
  }
}
