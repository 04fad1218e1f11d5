/*
 * List of longs kept as raw bytes by ValueListImmutableFixed, 8 big-endian bytes per entry.
 * readEntry and writeEntry convert between a slot index and a Long through index2Offset. The
 * struct is whatever the caller passes in.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.List;

/**
 * List of longs, 8 bytes each.
 */
public class ValueListLong extends ValueListImmutableFixed<Long> {

  protected final IStruct<?> fStruct;

  public ValueListLong(IStruct<?> pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // Raw storage sized for pCapacity entries of getFixedLengthEntry() bytes each.
    initRawEntries(pCapacity);
  }

  public ValueListLong(IStruct<?> pStruct, List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(pValue);
  }

  protected ValueListLong(IStruct<?> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct getStruct() {
    return fStruct;
  }

  @Override
  protected int getFixedLengthEntry() {
    // This width must match the layout of readEntry and writeEntry.
    return 8;
  }

  @Override
  protected Long readEntry(int pIndex) {
    int vOffset = index2Offset(pIndex);
    long vResult = 0;
    for(int i = 0; i < 8; i++) {
      // Masking with 0xFF stops sign extension. Example: bytes 00 00 00 00 00 00 01 00 give 256.
      vResult = (vResult << 8) | (fRawEntries[vOffset + i] & 0xFF);
    }
    return vResult;
  }

  @Override
  protected void writeEntry(Long pEntry, int pIndex) {
    int vOffset = index2Offset(pIndex);
    // Unboxing: a null entry throws NullPointerException.
    long vValue = pEntry;
    for(int i = 7; i >= 0; i--) {
      // Filled from the last byte backwards, so the low byte ends up last.
      fRawEntries[vOffset + i] = (byte) vValue;
      vValue >>>= 8;
    }
  }
}
