package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;

/**
 * String value of a custom struct (a {@link StructStringCustom}), which is told when the value is
 * persisted, e.g. to keep an index of the strings.
 */
public class ValueStringCustom extends ValueString {

  protected final IStruct<?> fStruct;

  public ValueStringCustom(IStruct<?> pStruct, String pValue) {
    super(pValue);
    // The struct is part of equality, via getStruct in ValueString.equals.
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only a StructStringCustom is told of the persist step; with any other struct the event is
    // dropped.
    if(fStruct instanceof StructStringCustom) ((StructStringCustom) fStruct).onPersist(this, pStep, pRecord, pRemovedValue);
  }
}
