/*
 * Codec of references to shared trees: a fixed 10-byte body holding one RID, read from a stream or
 * built from a Java object.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueRefSharedTreeMap}: the RID of the record of a shared tree (10 bytes).
 */
public class StructRefSharedTreeMap extends StructAbstract<ValueRefSharedTreeMap> {

  public StructRefSharedTreeMap(int pCoreStructId) {
    super(pCoreStructId, 10, "refSharedTreeMap");
  }

  @Override
  public ValueRefSharedTreeMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueRefSharedTreeMap(this, pReader, pOwner);
  }

  @Override
  public ValueRefSharedTreeMap toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null gives a reference to no tree. A ValueRefSharedTreeMap is copied by its RID only, so the
    // new value has its own owner. Any other object throws ConversionException.
    if(pPojo == null || pPojo instanceof ORID) return new ValueRefSharedTreeMap(this, (ORID) pPojo, pOwner);
    if(pPojo instanceof ValueRefSharedTreeMap) return new ValueRefSharedTreeMap(this, ((ValueRefSharedTreeMap) pPojo).getTreeRid(), pOwner);
    throw new ConversionException(this, pPojo);
  }
}
