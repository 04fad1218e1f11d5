/*
 * Struct type of the value list of the blobs index tree, holding one BlobIndexEntry per key. Its
 * value reads and writes the whole list in one layout: a dynamic-length entry count, then for each
 * entry a dynamic-length reference count followed by the digest bytes. readFromStream and
 * writeToStream must keep this same order, since each reads exactly what the other writes.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListAbstract;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Values of the blobs index tree: for each blob, its reference count (dynamic length) and digest.
 */
public class StructBlobIndexValues extends StructAbstract<StructBlobIndexValues.ValueBlobIndexValues> implements IStructList<StructBlobIndexValues.ValueBlobIndexValues> {

  /**
   * List of {@link BlobIndexEntry}.
   */
  public static class ValueBlobIndexValues extends ValueListAbstract<BlobIndexEntry> {

    protected final IStruct<?> fStruct;

    protected ValueBlobIndexValues(IStruct<?> pStruct, int pCapacity, IValueOwnerAware pOwner) {
      super(pCapacity, pOwner);
      fStruct = pStruct;
    }

    protected ValueBlobIndexValues(IStruct<?> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pReader, pPosition, pLen, pOwner);
      fStruct = pStruct;
    }

    @Override
    public IStruct<?> getStruct() {
      return fStruct;
    }

    @Override
    public <RET extends IValue<List<BlobIndexEntry>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
      // Calls unmarshall before clear so the cleared list is the loaded one; the source value is
      // cast to a List of entries whose elements are then added.
      unmarshall();
      clear();
      addAll((List<BlobIndexEntry>) pFromValue);
      return (RET) this;
    }

    @Override
    protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
      // Example: a stored list of two entries reads count 2, then refcount and digest twice; fList
      // is sized to the count read.
      int vCount = pReader.getAsIntDynLength();
      fList = new ArrayList<>(vCount);
      for(int i = 0; i < vCount; i++) {
        long vRefCount = pReader.getAsLongDynLength();
        fList.add(new BlobIndexEntry(vRefCount, pReader.getAsByteArray()));
      }
    }

    @Override
    protected void writeToStream(IStructWriter pWriter) {
      pWriter.startValue(fStruct, 16383);
      // The count is written before the entries so that the reader knows how many pairs follow.
      pWriter.addAsIntDynLength(fList.size());
      for(BlobIndexEntry vEntry : fList) {
        pWriter.addAsLongDynLength(vEntry.getRefCount());
        pWriter.addAsByteArray(vEntry.getDigest());
      }
      pWriter.endValue(fStruct);
    }
  }

  public StructBlobIndexValues(int pCoreStructId) {
    super(pCoreStructId, -6, "blobIndexValues");
  }

  @Override
  public ValueBlobIndexValues readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBlobIndexValues(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public ValueBlobIndexValues newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueBlobIndexValues(this, pDefaultCapacity, pOwner);
  }

  @Override
  public ValueBlobIndexValues toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null gives an empty list of capacity 10; any List is copied into a new list sized to it;
    // other objects raise ConversionException.
    if(pPojo == null) return newValue(10, pOwner);
    if(pPojo instanceof List) {
      ValueBlobIndexValues vList = newValue(((List<?>) pPojo).size(), pOwner);
      vList.addAll((List<BlobIndexEntry>) pPojo);
      return vList;
    }
    throw new ConversionException(this, pPojo);
  }
}
