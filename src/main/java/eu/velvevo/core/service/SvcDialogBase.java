package eu.velvevo.core.service;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.core.dialog.DialogBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.IReaderParamsQS;
import eu.velvevo.core.execframe.IExecFrame;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base of the dialogs of the services. Subclasses run their actions in xExecuteDialog and hand the
 * actions they do not know to this base, which does nothing for them.
 */
public abstract class SvcDialogBase extends DialogBase implements ISvcDialog {

  /**
   * Activity type of a service call, logged with the dialog (user, cdaction, svc) and the details
   * given by the caller.
   */
  public static final IActLogType ACTLOGTYPE_svcDialog = new ActLogType("svc:dialog");

  protected IService fService;

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  @Override
  public IService getService() {
    return fService;
  }

  /** Code of the service, for the activity log. */
  @ActLogField("svc")
  private String getSvcCodeForLog() {
    // A dialog without a service logs no code.
    return fService != null ? fService.getSvcCode() : null;
  }

  /**
   * The service is the producer of its dialogs.
   */
  @Override
  public Object getProducer() {
    return fService;
  }

  /**
   * An action no subclass handles leaves the dialog as it is: the sender then answers for it.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    return this;
  }

  /**
   * Without a result declared by the exec frame, there is no result.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }

  /**
   * A new dialog of the same service, in the same context, for the action pCdAction.
   */
  @Override
  public IDialog goToDialog(String pCdAction) throws Exception {
    ISvcDialog vDialog = fService.newDialog();
    // Context first, then the action: the new dialog runs pCdAction whatever the previous dialog's
    // action was.
    vDialog.initFromPreviousDialog(this);
    vDialog.setCdAction(pCdAction);
    return vDialog;
  }

  /**
   * Takes the context of the previous dialog, and keeps it as previous dialog.
   */
  @Override
  public void initFromPreviousDialog(IDialog pDialogPrec) {
    setPreviousDialog(pDialogPrec);
    // A null previous dialog keeps the current context.
    if (pDialogPrec != null)
      setContext(pDialogPrec.getContext());
  }

  /**
   * Reads the cdaction and param keys of the query string, then hands the query string to the
   * parameters initializer of the dialog when it reads query strings (see getParamsInitializer).
   */
  @Override
  public void initFromQueryString(String pQuery) throws Exception {
    // A key may be repeated; only its first value is used, and a missing key sets cdaction or
    // param to null.
    Map<String, String[]> vParams = HParamsQueryString.hParseQueryString(pQuery);
    setCdAction(firstValue(vParams.get(PARAM_CDACTION)));
    setParam(firstValue(vParams.get(PARAM_PARAM)));
    // Asked after cdaction and param are set, so the initializer may depend on them; no context
    // gives a null exec frame.
    Object vInitializer = getParamsInitializer(fContext != null ? fContext.getContextExecFrame() : null, null);
    if (vInitializer instanceof IReaderParamsQS)
      ((IReaderParamsQS) vInitializer).initDialogFromQueryString(this, pQuery);
  }

  /**
   * Writes the URN of the service followed by its cdaction and param, e.g.
   * "u/ping?cdaction=GetServerInfo".
   */
  @Override
  public void writeCanonicalUrl(Appendable pRefBuffer) throws Exception {
    pRefBuffer.append(fService.getSvcUrn());
    // '?' before the first key, '&' after; values are form-encoded, a space becoming '+'.
    char vSep = '?';
    if (getCdAction() != null) {
      pRefBuffer.append(vSep).append(PARAM_CDACTION + "=").append(URLEncoder.encode(getCdAction(), StandardCharsets.UTF_8));
      vSep = '&';
    }
    if (fParam != null)
      pRefBuffer.append(vSep).append(PARAM_PARAM + "=").append(URLEncoder.encode(fParam, StandardCharsets.UTF_8));
  }

  /** First value of a query string key, or null. */
  protected static String firstValue(String[] pValues) {
    // An empty array also gives null.
    return pValues != null && pValues.length > 0 ? pValues[0] : null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + (fService != null ? fService.getSvcCode() : null) + ", " + getCdAction() + "]";
  }

}
