/*
 * Holds one request to the server synch service: the action code, which defaults to Ping, and the
 * buffered request body. executeSynch runs a Synch request by borrowing a parser and a serializer
 * from the service pools. It binds them to the input and to the response stream and hands both to
 * the service's engine.
 */
package eu.velvevo.orient.service.synchs;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;

import java.io.InputStream;
import java.io.OutputStream;

public class SvcSynchSDialog extends SvcDialogBase {

  public static final String CDACTION_PING  = "Ping";
  public static final String CDACTION_SYNCH  = "Synch";

  protected InputStream fParamInput;

  public SvcSynchSDialog(SvcSynchS pService) {
    super(pService);
  }

  public InputStream getParamInput() {
    return fParamInput;
  }

  public void setParamInput(InputStream pParamInput) {
    fParamInput = pParamInput;
  }

  /**
   * An initializer declared in the exec frame wins; otherwise the Fastinfoset reader is used.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSynchSReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcSynchSSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_PING;
  }

  protected void executeSynch(OutputStream pOutput) throws Exception {
    SvcSynchS vSvc = (SvcSynchS) fService;
    SynchInput vReqInput = vSvc.popRequestInput();
    SynchOutput vRespOutput = vSvc.popResponseOutput();
    try {
      vReqInput.setInputStream(fParamInput);
      vRespOutput.setOutputStream(pOutput);
      vSvc.getSynchEngine().executeRequest(vReqInput, vRespOutput);
    }
    finally {
      // Both objects go back to their pools even when the engine throws, and each is reset there
      // before reuse.
      vSvc.freeRequestInput(vReqInput);
      vSvc.freeResponseOutput(vRespOutput);
    }
  }

}
