package com.velvevo.m.co.donnee;

/**
 * The value of a data computed for one dialog, owner and arguments (see IData.compute).
 */
public interface IComputedData {

  /**
   * Reads the value compute produced for its dialog, owner and arguments; they are not given
   * again.
   */
  String getString() throws Exception;

}
