package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * A value taking part in a database check ({@link CheckDb}), got by getAdapted.
 */
public interface ICheckValueAdapter {

  /**
   * Called for the value at each stage of the check visiting the values; problems are appended to
   * pResults.
   */
  void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults);
}
