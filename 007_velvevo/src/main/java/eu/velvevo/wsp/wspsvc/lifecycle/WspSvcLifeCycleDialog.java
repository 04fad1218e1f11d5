/*
 * Dialog that executes one named life-cycle transition on a list of items given by refUri.
 * xExecuteDialog first resolves all refUris through findSrc, then for each item checks
 * ExecTransition under enhanced security, looks up the transition for that item and runs it. Any
 * exception stops the loop and is stored in fError instead of propagating, so the dialog itself is
 * returned. Parameters are read by WspSvcLifeCyleReader and the result sent by
 * WspSvcLifeCyleSender unless the exec frame declares others.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.wspsvc.WspSvcDialogBase;

import java.util.ArrayList;
import java.util.List;

public class WspSvcLifeCycleDialog extends WspSvcDialogBase {

  public final static String CDACTION_ExecTransition = "ExecTransition";

  protected List<String> fParamRefUris = null;
  protected String fParamCodeTransition = null;

  /**
   * Filled by findSrc in the order of fParamRefUris.
   */
  protected List<IWspSrc> fSrcNodes = null;

  /**
   * Stays null unless execution threw; the message is kept for the sender.
   */
  protected ILogMsg fError = null;

  public WspSvcLifeCycleDialog(WspSvcLifeCycle pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public void setParamCodeTransition(String pParamCodeTransition) {
    fParamCodeTransition = pParamCodeTransition;
  }

  public String getParamCodeTransition() {
    return fParamCodeTransition;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : WspSvcLifeCyleReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : WspSvcLifeCyleSender.SINGLETON;
  }

  public List<IWspSrc> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ExecTransition;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    try {
      String vCdAction = getCdAction();
      if (CDACTION_ExecTransition.equals(vCdAction)) {
        findSrc();
        WspSvcLifeCycle vSvc = (WspSvcLifeCycle) fService;
        // Items are processed in order and earlier ones are not rolled back: with refUris [a, b]
        // and no matching transition for b, a keeps its transition and fError reports b.
        for (IWspSrc vSrcNode : fSrcNodes) {
          if (ScSecurity.isEnhancedSecurity()) {
            getWorkspace().checkPermission(WspSvcLifeCycle_Perms.ExecTransition, vSrcNode);
          }
          // The lookup is made per item, so items in different states can resolve the same code to
          // different transitions or to none.
          ILcTransition vTransition = vSvc.getLifeCycle().getTransition(vSrcNode, fParamCodeTransition, this);
          if (vTransition == null) {
            // State and item signature are put in the message to show why no transition matched.
            String vState = SrcFeatureLifeCycle.getLcState(vSrcNode);
            IItemDef vItemDef = (IItemDef) vSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
            String vSgn = vItemDef != null ? vItemDef.getSignature() : null;
            throw LogMgr
                .newException("Life cycle transition '" + fParamCodeTransition + "' not found for '" + vSrcNode.getSrcUri() + "'. Current state : '" + vState + "'. Item signature: '" + vSgn + "'.");
          }
          vTransition.executeTransition(vSrcNode, this);
        }
      } else {
        // Any other action code is handled by the base dialog.
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Catching here turns every failure, including permission checks and findSrc errors, into
      // fError.
      fError = LogMgr.getMessage(e);
    }
    return vResult;
  }

  /**
   * Resolves every refUri from the workspace root, and one unknown refUri fails the whole list.
   * Errors are rethrown with their context, and recorded in fError by xExecuteDialog.
   */
  protected void findSrc() throws Exception {
    try {
      // A null or empty refUri list is an error rather than a no-op.
      if (fParamRefUris == null || fParamRefUris.size() == 0) {
        throw new ScException("No refUri defined");
      }
      fSrcNodes = new ArrayList<IWspSrc>(fParamRefUris.size());
      for (String vRefUri : fParamRefUris) {
        // Each refUri is resolved starting from the workspace node found at the empty uri.
        IWspSrc vSrcNode = (IWspSrc) SrcFeatureIds.findNodeByRefUri(getWorkspace().findNodeByUri(""), vRefUri);
        if (vSrcNode == null) {
          throw new ScException("refUri not found : " + vRefUri);
        }
        fSrcNodes.add(vSrcNode);
      }
    } catch (Exception e) {
      // Context naming all refUris is attached to the message before the exception is rethrown.
      LogMgr.addMessage(e, "Fail to get srcNodes for refUris : " + fParamRefUris);
      throw e;
    }

  }

}
