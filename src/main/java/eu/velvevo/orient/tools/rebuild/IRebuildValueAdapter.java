package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * A value taking part in the rebuild of the data derived from the values ({@link Rebuild}), got by
 * getAdapted.
 */
public interface IRebuildValueAdapter {

  /**
   * Called during rebuildValues. The record is saved afterwards if it is dirty.
   */
  void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue);
}
