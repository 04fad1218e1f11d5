package com.velvevo.m.co.donnee;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

import bsh.Interpreter;

/**
 * Data types "beanshell-dynamic" (services) and "beanshell-dynamique" (agents): a BeanShell script
 * run on each read; the value is the string of what it evaluates to (null for null). The script
 * sees vDialog, vOwner, vArguments, and vAgent when the owner is an agent. Example:
 * {@code vDialog.getUniverse().getUniverseCode() + "-" + (1 + 2)}.
 */
public class WDonneeBeanshellDynamique extends DataBase {

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // A new interpreter on each read, so variables set by one run never reach the next.
    Interpreter vInterpreter = new Interpreter();
    vInterpreter.set("vDialog", pDialog);
    vInterpreter.set("vOwner", pOwner);
    vInterpreter.set("vArguments", pArguments);
    // vAgent is bound only when the owner is an agent.
    if (pOwner instanceof IAgent) vInterpreter.set("vAgent", pOwner);
    Object vResult = vInterpreter.eval(fValue);
    return vResult != null ? vResult.toString() : null;
  }

}
