package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes whose fields can be updated. Several updates can be grouped: between
 * {@link #startUpdateFields()} and {@link #endUpdateFields()} (or
 * {@link #cancelUpdateFields()}), the updates are pending and recorded together at the end.
 */
public interface IFieldsUpdaterAspect {

  /**
   * A group runs from start to end or cancel; isUpdatesPending tells whether one is open. Outside
   * a group, each updateField is recorded at once.
   */
  ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<>("fieldsUpdater", false);

  /**
   * true between {@link #startUpdateFields()} and its end or cancel.
   */
  boolean isUpdatesPending();

  /**
   * Starts a group of updates.
   */
  void startUpdateFields() throws Exception;

  /**
   * Records the updates of the group.
   */
  void endUpdateFields() throws Exception;

  /**
   * Forgets the updates of the group.
   */
  void cancelUpdateFields();

  /**
   * Sets the value of the field pDataKey (recorded at once outside of a group).
   */
  void updateField(String pDataKey, Object pValue) throws Exception;
}
