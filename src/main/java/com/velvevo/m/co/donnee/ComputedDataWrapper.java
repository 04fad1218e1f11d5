package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

/**
 * The value of a data computed when this object is created, kept as a string.
 */
public class ComputedDataWrapper implements IComputedData {

  protected String fValue;

  /**
   * @param pAddOwnerToExecStack pOwner is on the exec stack of pDialog while the value is computed.
   */
  public ComputedDataWrapper(IDialog pDialog, IData pData, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    // The push and pop are paired through finally, so a failing getString leaves the exec stack as
    // it was.
    if (pAddOwnerToExecStack) pDialog.execStackPush(pOwner);
    try {
      // The value is computed here, so its failure surfaces from the constructor.
      fValue = pData.getString(pDialog, pOwner, pArguments);
    } finally {
      if (pAddOwnerToExecStack) pDialog.execStackPop();
    }
  }

  @Override
  public String getString() {
    return fValue;
  }

}
