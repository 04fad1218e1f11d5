package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.dialog.DialogFake;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.wsp.agt.AgtWspBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base of the dialogs of an agent run by a generator (the caller): an action (cdaction) and an entry
 * script, the text the caller inserts for the dialog (by default its canonical url).
 */
public abstract class AgtDialogNavigableBase extends DialogFake implements IAgtDialog {

  protected AgtWspBase fAgent;
  protected IGenerator fGenerator;
  /** How the entry script is written (query parameter "outputMode", e.g. "destUrl"), null by default. */
  protected String fOutputMode;

  /**
   * Must be called before the dialog is used. The other methods read fAgent and fGenerator.
   */
  public void initAgtDialog(AgtWspBase pAgent, IGenerator pGenerator, IContext pContext) {
    fAgent = pAgent;
    fGenerator = pGenerator;
    setContext(pContext);
  }

  public AgtWspBase getAgent() {
    return fAgent;
  }

  /** The generator running this dialog. */
  public IGenerator getGenerator() {
    return fGenerator;
  }

  /**
   * Public entry for the caller. Subclasses change the output through wWriteScriptEntree.
   */
  public void hWriteScriptEntree(StringBuilder pBuf) throws Exception {
    wWriteScriptEntree(pBuf);
  }

  protected void wWriteScriptEntree(StringBuilder pBuf) throws Exception {
    writeCanonicalUrl(pBuf);
  }

  /** The agents of the types of the universe on the source of this dialog's agent. */
  @Override
  public IAgtProvider getContextAgtProvider() {
    // Every request creates a new agent on the source of this dialog's agent.
    return (pRef, pContext) -> AgtWspBase.newAgent(getUniverse(), pRef, fAgent.getSrc());
  }

  @Override
  public Object getProducer() {
    return fAgent;
  }

  @Override
  public void initFromQueryString(String pQuery) throws Exception {
    Map<String, String> vParams = HParamsQueryString.hParseQueryStringAsMap(pQuery);
    // A parameter missing from the query gives null.
    setCdAction(vParams.get("cdaction"));
    setParam(vParams.get("param"));
    fOutputMode = vParams.get("outputMode");
  }

  /** The uri of the agent's source and the action, e.g. "/n1.note?cdaction=Generate". */
  @Override
  public void writeCanonicalUrl(Appendable pRefBuffer) throws Exception {
    // The action and param are form-encoded in UTF-8, a space becoming '+'. The source uri is
    // appended as is.
    pRefBuffer.append(fAgent.getSrc().getSrcUri()).append("?cdaction=").append(URLEncoder.encode(getCdAction(), StandardCharsets.UTF_8));
    // The param is written only when set.
    if (fParam != null) pRefBuffer.append("&param=").append(URLEncoder.encode(fParam, StandardCharsets.UTF_8));
  }
}
