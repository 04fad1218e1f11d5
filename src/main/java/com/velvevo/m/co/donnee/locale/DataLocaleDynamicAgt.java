/*
 * Forwards each read to one of the agent's data, chosen on every call by the index the definition
 * gives for the dialog. The same object can therefore answer in a different language for each
 * dialog. The mime type and the level always come from the definition, never from the chosen case.
 */
package com.velvevo.m.co.donnee.locale;

import com.velvevo.m.co.donnee.ComputedDataWrapper;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * The locale data of one agent: the cases of the definition, each bound to the agent; a read
 * goes to the case of the dialog's language.
 */
public class DataLocaleDynamicAgt implements IData {

  protected ADataLocaleDynamic fDefinition;

  /** The data of the agent, in the order of the cases of the definition. */
  protected IData[] fDatas;

  /**
   * fDatas is indexed by the definition's case index, so it needs one entry per case, in the same
   * order; a shorter array makes reads throw ArrayIndexOutOfBoundsException.
   */
  public DataLocaleDynamicAgt(ADataLocaleDynamic pDefinition, IData[] pDatas) {
    fDefinition = pDefinition;
    fDatas = pDatas;
  }

  protected IData getDataCase(IDialog pDialog) {
    // Nothing is cached: the case is picked again for each call, from that call's dialog.
    return fDatas[fDefinition.getBestCaseIndex(pDialog)];
  }

  @Override
  public String getMime(IDialog pDialog, Object pOwner, Object pArguments) {
    return fDefinition.getMime(pDialog, pOwner, pArguments);
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getString(pDialog, pOwner, pArguments);
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getNode(pDialog, pOwner, pArguments);
  }

  @Override
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    getDataCase(pDialog).writeValue(pWriter, pDialog, pOwner, pArguments);
  }

  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).isResRef(pDialog, pOwner, pArguments);
  }

  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return getDataCase(pDialog).getUrlRes(pDialog, pOwner, pArguments);
  }

  @Override
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    // The wrapper holds this object, not the case chosen now.
    return new ComputedDataWrapper(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack);
  }

  @Override
  public int getLevel() {
    return fDefinition.getLevel();
  }

}
