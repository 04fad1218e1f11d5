/*
 * Keeps an ordered list of record IDs for a bigable collection struct, with no owner. The
 * constructor sets no struct; it is set by initFromPojo or initFromStream, so one of them must run
 * before getStruct or writeToStream. The format is a dynamic-length count followed by each RID,
 * read with StructRID.readRid and written with ValueRID.writeRid.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListAbstract;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.struct.ConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of RIDs of a {@link StructBigableCollection}: count then the RIDs (10 bytes each).
 */
public class ValueBigableListRID extends ValueListAbstract<ORID> implements IValueInitable {

  /**
   * Null until an init method sets it.
   */
  protected IStruct<?> fStruct;

  public ValueBigableListRID() {
    super(null);
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = pStruct;
    // A value built from a pojo is marked dirty even when the pojo is null, so it is written on
    // the next save.
    fDirty = true;
    if(pPojo == null) return;
    // Only the Collection type is checked here; its elements are cast to ORID without a check.
    if(!(pPojo instanceof Collection)) throw new ConversionException(pStruct, pPojo);
    addAll((Collection<ORID>) pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public <RET extends IValue<List<ORID>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    List<ORID> vFrom = (List<ORID>) pFromValue;
    clear();
    addAll(vFrom);
    return (RET) this;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // The count comes first and pre-sizes the list; zero gives an empty list and reads no RIDs.
    int vCount = pReader.getAsIntDynLength();
    fList = new ArrayList<>(vCount);
    for(int i = 0; i < vCount; i++) {
      fList.add(StructRID.readRid(pReader));
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    // The count precedes the RIDs, in the order readFromStream reads them back.
    pWriter.addAsIntDynLength(fList.size());
    for(ORID vRid : fList) {
      ValueRID.writeRid(pWriter, vRid);
    }
    pWriter.endValue(fStruct);
  }
}
