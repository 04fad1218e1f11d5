package eu.velvevo.wspodb.struct;

import com.velvevo.src.act.IAct;

/** The act data of a node (its stage and sorting date), with their values as last persisted. */
public interface IValueAct {

  IAct.ActStage getActStage();

  long getActSortingDt();

  /**
   * Stage as last persisted, before any change not yet saved.
   */
  IAct.ActStage getActStageOriginal();

  long getActSortingDtOriginal();
}
