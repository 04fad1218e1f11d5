package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Key of a reverse link from an act: the sorting date of the act, then the RID of its record. A
 * bound (no RID) sorts before every key of its date.
 */
public class ValueRevLinkKeyAct extends ValueImmutableAbstract<ValueRevLinkKeyAct> implements Comparable<ValueRevLinkKeyAct> {

  /**
   * The sorting date is compared first, so keys order by date and then by RID.
   */
  protected final long fDt;
  /**
   * Null only in a bound; a null RID sorts before every RID of the same date.
   */
  protected final ORID fRid;

  public ValueRevLinkKeyAct(long pDt, ORID pRid) {
    fDt = pDt;
    fRid = pRid;
  }

  /** The first key of the date pDt (inclusive lower bound). */
  public static ValueRevLinkKeyAct createBoundMin(long pDt) {
    return new ValueRevLinkKeyAct(pDt, null);
  }

  /** The first key of the date pDt, before which the keys are (exclusive upper bound). */
  public static ValueRevLinkKeyAct createBoundMax(long pDt) {
    // The key is the same as the lower bound. As an exclusive upper bound it stops just before the
    // first key of pDt.
    return createBoundMin(pDt);
  }

  /** The RID of the record of the act. */
  public ORID getRid() {
    return fRid;
  }

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.REVLINKKEY_ACT;
  }

  @Override
  public int compareTo(ValueRevLinkKeyAct pOther) {
    if (fDt != pOther.fDt) return fDt < pOther.fDt ? -1 : 1;
    // Two bounds of one date are equal, and a bound precedes every real key of that date.
    if (fRid == null || pOther.fRid == null) return fRid == pOther.fRid ? 0 : fRid == null ? -1 : 1;
    return fRid.compareTo(pOther.fRid);
  }

  @Override
  public boolean equals(Object pObj) {
    // Equality follows compareTo, so sorted maps and equals agree on which keys are the same.
    return pObj instanceof ValueRevLinkKeyAct && compareTo((ValueRevLinkKeyAct) pObj) == 0;
  }

  @Override
  public int hashCode() {
    // The hash uses the same date and RID that compareTo does.
    return Long.hashCode(fDt) * 31 + (fRid != null ? fRid.hashCode() : 0);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.REVLINKKEY_ACT, 18);
    pWriter.addAsLong(fDt);
    ValueRID.writeRid(pWriter, fRid);
    pWriter.endValue(WspOdbTypes.REVLINKKEY_ACT);
  }

  @Override
  public String toString() {
    return fDt + "/" + fRid;
  }

  /** Struct of {@link ValueRevLinkKeyAct}. */
  public static class StructRevLinkKeyAct extends StructAbstract<ValueRevLinkKeyAct> {

    public StructRevLinkKeyAct(ExtendedStructId pId) {
      super(pId, -1, "revLinkKeyAct");
    }

    @Override
    public ValueRevLinkKeyAct readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      // The date is read before the RID, in the same order as writeValue.
      long vDt = pReader.getAsLong();
      return new ValueRevLinkKeyAct(vDt, StructRID.readRid(pReader));
    }

    @Override
    public ValueRevLinkKeyAct toValue(Object pPojo, IValueOwnerAware pOwner) {
      if (pPojo instanceof ValueRevLinkKeyAct) return (ValueRevLinkKeyAct) pPojo;
      // Only an existing key is accepted. Any other pojo throws ConversionException.
      throw new ConversionException(this, pPojo);
    }
  }
}
