package com.velvevo.src.search;

/** A value of an expression, evaluated in the context of a search. */
public interface ISearchFunction {

  /**
   * Variables of the request come from pContext.
   */
  Object evaluate(ISearchContext pContext);

  /** 0 for a constant (evaluated once per search), more for a value to evaluate again per row. */
  int getCostFuncHint();
}
