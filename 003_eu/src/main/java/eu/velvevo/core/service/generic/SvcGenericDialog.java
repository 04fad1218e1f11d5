/*
 * Dialog of a SvcGeneric service that gathers named parameters and runs no processing for its
 * default action. Parameters from a map, a query string or a servlet request all pass through
 * initDialogFromMap into one lazily created map, which addParam and getParam also use. With action
 * "Do", xExecuteDialog returns the dialog itself; any other action goes to the base class.
 */
package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.IReaderParamsQS;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcGenericDialog extends SvcDialogBase implements IReaderParamsQS, IReaderHttpRequest {
  public static final String CDACTION_DO = "Do";

  /**
   * Paramètres du service : code param -> valeur
   */
  protected Map fParams = null;

  public SvcGenericDialog(SvcGeneric pService) {
    super(pService);
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : ((SvcGeneric) fService).getDialogResult();
  }

  public String getSvcAttribute(String pCode) throws Exception {
    IServiceData vData = ((SvcGeneric) fService).getSvcAttribute(pCode);
    return vData != null ? vData.getString(this, fService, null) : null;
  }

  public Object getParam(String pCodeParam) {
    if (fParams == null) return null;
    return fParams.get(pCodeParam);
  }

  public void addParam(String pCodeParam, Object pValueParam) {
    if (fParams == null) fParams = new HashMap<>();
    fParams.put(pCodeParam, pValueParam);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : this;
  }

  @Override
  protected final String getDefaultCdAction() {
    return CDACTION_DO;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    // Example: with action "Do" super.xExecuteDialog is never called, so the dialog comes back
    // unchanged with its parameters.
    if (!getCdAction().equals(CDACTION_DO)) vResult = super.xExecuteDialog();
    return vResult;
  }

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    if (fParams != null) {
      fParams.putAll(pMap);
    } else {
      // With no parameters yet, the given map itself is kept, so later addParam calls write into
      // the caller's map; otherwise its entries are merged in and overwrite same-named ones.
      fParams = pMap;
    }
  }

  @Override
  public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    initDialogFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // The request's parameter map is copied so later puts never touch it; each value is the String
    // array the servlet API gives for a parameter.
    initDialogFromMap(pDialog, new HashMap<>(pRequest.getParameterMap()));
  }

  @Override
  public boolean isInitFromServletFullyHandled() {
    return false;
  }

  @Override public boolean isOptionsMethodHandled() { return false; }
  @Override public boolean isCsrfGuardNeeded(IDialog pDialog) { return false; }
  @Override public void restrictOnGetMethod(eu.velvevo.core.service.ISvcDialog pSvcDialog) { }

}
