package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Aspect of the nodes that have fields of their own (see {@link SrcFeatureFields}).
 */
public interface IFieldsAspect {

  /**
   * SrcFeatureFields.fillFields calls this before the node API fills the remaining keys, so values
   * set here take precedence.
   */
  ISrcAspectDef<IFieldsAspect> TYPE = new SrcAspectDef<>("fields", false);

  /**
   * Sets in pFieldsToCollect the values of the fields it asks for that this node knows (see
   * IDatasCollector.nextUnfilledDataKey()); the others are left unfilled.
   */
  void fillFields(IDatasCollector pFieldsToCollect) throws Exception;
}
