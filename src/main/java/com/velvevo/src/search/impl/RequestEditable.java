/*
 * Mutable holder of a parsed request: the root expression set by RequestSaxHandler and the
 * variable values that SearchContext reads when functions are evaluated.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;

import java.util.HashMap;
import java.util.Map;

/** A search request: its expression and the values of its variables. */
public class RequestEditable {

  protected ISearchExp fExp;
  protected final Map<String, Object> fVariables = new HashMap<>();

  public ISearchExp getExp() {
    return fExp;
  }

  public RequestEditable setExp(ISearchExp pExp) {
    fExp = pExp;
    return this;
  }

  public void setVariableValue(String pName, Object pValue) {
    // A repeated name replaces the earlier value; an unset name reads back as null.
    fVariables.put(pName, pValue);
  }

  public Object getVariableValue(String pName) {
    return fVariables.get(pName);
  }
}
