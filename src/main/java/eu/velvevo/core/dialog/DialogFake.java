package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * A dialog that belongs to no service and runs no action: it carries a context (universe, user)
 * and variables for code that needs an IDialog outside of a request.
 */
public class DialogFake extends DialogBase {

  protected Object fProducer;

  /**
   * A dialog on a new context of pUniverse (no user, no exec frame).
   *
   * @param pProducer the object creating the dialog (getProducer), may be null.
   */
  public static DialogFake newDialog(IUniverse pUniverse, Object pProducer) {
    DialogFake vDialog = new DialogFake();
    // Each dialog gets its own new context, holding only the universe.
    Context vCtx = new Context();
    vCtx.setUniverse(pUniverse);
    vDialog.setContext(vCtx);
    vDialog.fProducer = pProducer;
    return vDialog;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Executing stays on this dialog: it has no action to run.
    return this;
  }

  @Override
  protected String getDefaultCdAction() {
    // No default action.
    return null;
  }

  @Override
  public Object getProducer() {
    return fProducer;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pParamData) {
    // pParamData is given back unchanged.
    return pParamData;
  }

  /**
   * Stays on this dialog, with pCdAction as its action.
   */
  @Override
  public IDialog goToDialog(String pCdAction) throws Exception {
    setCdAction(pCdAction);
    return this;
  }

  @Override
  public void initFromPreviousDialog(IDialog pDialogPrec) {
    setPreviousDialog(pDialogPrec);
    // The previous dialog's context replaces the one from newDialog. With no previous dialog, the
    // current context stays.
    if (pDialogPrec != null)
      setContext(pDialogPrec.getContext());
  }

  /**
   * Nothing to read: the dialog has no parameters.
   */
  @Override
  public void initFromQueryString(String pQuery) throws Exception {
  }

  /**
   * No URL reaches this dialog: nothing is written.
   */
  @Override
  public void writeCanonicalUrl(Appendable pRefBuffer) throws Exception {
  }

}
