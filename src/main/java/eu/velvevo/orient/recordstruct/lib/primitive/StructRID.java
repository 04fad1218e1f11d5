/*
 * Converts between stream bytes, ORID and ValueRID. Its readRid is also used by other values, such
 * as the reverse link value, to read a bare RID.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueRID}, bound to {@link ORID}: a 10-byte body.
 */
public class StructRID extends StructAbstract<ValueRID> {

  public StructRID(int pCoreStructId) {
    super(pCoreStructId, 10, null);
    // ORecordId is registered through addBindingClass and ORID through addBindingSuperClass.
    addBindingClass(ORecordId.class);
    addBindingSuperClass(ORID.class);
  }

  /**
   * Reads a RID written by {@link ValueRID#writeRid}.
   */
  public static ORecordId readRid(StructReader pReader) {
    // The cluster id comes first as a short, then the position as a long. The order must match
    // ValueRID.writeRid, or a stored RID decodes wrongly.
    int vClusterId = pReader.getAsShort();
    long vPosition = pReader.getAsLong();
    return new ORecordId(vClusterId, OClusterPositionFactory.INSTANCE.valueOf(vPosition));
  }

  @Override
  public ValueRID readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueRID(readRid(pReader));
  }

  @Override
  public ValueRID toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null converts to a ValueRID of a new ORecordId().
    if(pPojo == null) return new ValueRID(new ORecordId());
    if(pPojo instanceof ValueRID) return (ValueRID) pPojo;
    if(pPojo instanceof ORID) return new ValueRID((ORID) pPojo);
    throw new ConversionException(this, pPojo);
  }
}
