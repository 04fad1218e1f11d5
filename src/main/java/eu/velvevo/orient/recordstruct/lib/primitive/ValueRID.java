/*
 * Wraps an ORID as a record-id value, written as the cluster id (a short) followed by the cluster
 * position (a long). The static writeRid lets other code write a RID in the same form.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * Record id value (no link semantics): a short cluster id and a long position.
 */
public class ValueRID extends ValueImmutableAbstract<ORID> {

  protected final ORID fRid;

  public ValueRID(ORID pRid) {
    fRid = pRid;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.RID;
  }

  @Override
  public ORID getPojo() {
    return fRid;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.RID, 10);
    // Goes through writeRid so this value and other callers of writeRid use one layout.
    writeRid(pWriter, fRid);
    pWriter.endValue(TypesBase.RID);
  }

  /**
   * Writes a RID on 10 bytes; a null RID is written as -1:-1.
   */
  public static void writeRid(IStructWriter pWriter, ORID pRid) {
    // A StructWriter uses its own addAsRid; any other writer gets the short-plus-long form below,
    // the 2 + 8 = 10 bytes of the doc above.
    if(pWriter instanceof StructWriter) {
      ((StructWriter) pWriter).addAsRid(pRid);
    } else {
      // A null RID writes -1 for both parts; the cluster id is narrowed to a short.
      pWriter.addAsShort((short) (pRid != null ? pRid.getClusterId() : -1));
      pWriter.addAsLong(pRid != null ? pRid.getClusterPosition().longValue() : -1);
    }
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ValueRID && fRid.equals(((ValueRID) pObj).fRid);
  }

  @Override
  public int hashCode() {
    return fRid.hashCode();
  }
}
