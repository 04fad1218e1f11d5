package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;

/**
 * A field of the node (SrcFeatureFields: srcUri, srcNm, srcSt, itModel, itSt...) compared to a
 * value: op "eq" (default: equal), "contains", "startsWith".
 */
public class Field implements ISearchExp {

  protected final String fName;
  protected final String fOp;
  protected final ISearchFunction fValue;

  public Field(String pName, String pOp, ISearchFunction pValue) {
    fName = pName;
    // A null op means equality, so getOp() never returns null.
    fOp = pOp != null ? pOp : "eq";
    fValue = pValue;
  }

  public String getName() {
    return fName;
  }

  public String getOp() {
    return fOp;
  }

  public ISearchFunction getValue() {
    return fValue;
  }
}
