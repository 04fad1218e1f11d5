/*
 * Search function whose evaluation returns the value given at construction, whatever the context,
 * with a cost hint of zero.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;

/** A constant value. */
public class ConstantFunc implements ISearchFunction {

  /**
   * Shared instance that VarsFunc.of returns for a null text, so an absent attribute evaluates to
   * an empty string.
   */
  public static final ConstantFunc EMPTYSTRING = new ConstantFunc("");

  protected final Object fValue;

  public ConstantFunc(Object pValue) {
    fValue = pValue;
  }

  @Override
  public Object evaluate(ISearchContext pContext) {
    return fValue;
  }

  @Override
  public int getCostFuncHint() {
    return 0;
  }
}
