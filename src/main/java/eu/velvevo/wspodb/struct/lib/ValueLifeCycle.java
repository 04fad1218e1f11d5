/*
 * Stores a node's life-cycle state, date and author as three entries of a dictionary. updateLc
 * writes all three together, and each getter reads its own key back, giving null or -1 when the
 * key is missing. The nested struct builds the value either from a stream position or as a fresh
 * copy of another ValueLifeCycle.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/** The life cycle extension of a node: its state (st), the date (dt) and author (by) of its last transition. */
public class ValueLifeCycle extends ValueDictionary<IValue<?>> {

  public ValueLifeCycle(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueLifeCycle(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  public String getLcState() {
    IValue<?> vValue = get("st");
    return vValue != null ? (String) vValue.getPojo() : null;
  }

  public long getLcDate() {
    IValue<?> vValue = get("dt");
    // The date may be stored as any Number type. -1 means no transition has been recorded.
    return vValue != null ? ((Number) vValue.getPojo()).longValue() : -1;
  }

  public String getLcBy() {
    IValue<?> vValue = get("by");
    return vValue != null ? (String) vValue.getPojo() : null;
  }

  public void updateLc(String pState, long pDate, String pBy) {
    // The three keys are overwritten together, so the state never keeps the date or author of an
    // earlier transition.
    putPojo("st", pState);
    putPojo("dt", Long.valueOf(pDate));
    putPojo("by", pBy);
  }

  @Override
  public StructLifeCycle getStruct() {
    return WspOdbTypes.LIFECYCLE;
  }

  /** Struct of {@link ValueLifeCycle}. */
  public static class StructLifeCycle extends StructAbstract<ValueLifeCycle> {

    public StructLifeCycle(ExtendedStructId pId) {
      super(pId, -6, "lifeCycle");
    }

    @Override
    public ValueLifeCycle readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      // The reader, its current position and the length are handed to the dictionary, which
      // decodes the entries from there.
      return new ValueLifeCycle(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueLifeCycle toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueLifeCycle vValue = new ValueLifeCycle(pOwner);
      // Any other pojo, including null, yields an empty life cycle. A ValueLifeCycle source is
      // duplicated into the new value rather than returned as is.
      if (pPojo instanceof ValueLifeCycle) vValue.copyFrom((ValueLifeCycle) pPojo, IValue.CopyObjective.forDuplicate);
      return vValue;
    }
  }
}
