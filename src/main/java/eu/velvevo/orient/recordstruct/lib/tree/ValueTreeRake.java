/*
 * Inner tree node: it holds a level, separator keys and the RIDs of child records, read lazily
 * from the stream and written back in the same order. The getters call unmarshall first, so a node
 * built from a reader is filled before its fields are used. fChildRecords is kept parallel to
 * fChildren: same size, with null until a child record is loaded.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Inner node of a tree: its level (a byte), the separator keys (key i is the first key of child
 * i+1), then the RIDs of the children records.
 */
public class ValueTreeRake extends ValueTreeNodeAbstract {

  protected int fLevel;
  protected ArrayList<ORID> fChildren;

  /** Children records already loaded, by index (null if not loaded). */
  protected ArrayList<IRecordStruct<?>> fChildRecords;

  public ValueTreeRake(IStruct<?> pStruct, int pLevel, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
    fLevel = pLevel;
    fChildren = new ArrayList<>();
    fChildRecords = new ArrayList<>();
  }

  /**
   * The fields stay null here; readFromStream fills them when unmarshall runs.
   */
  protected ValueTreeRake(IStruct<?> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pPosition, pLen, pOwner);
  }

  @Override
  public int getCount() {
    unmarshall();
    return fChildren.size();
  }

  @Override
  public int getLevel() {
    unmarshall();
    return fLevel;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // This read order (level byte, keys, child RIDs) must match the write order in writeToStream.
    fLevel = pReader.getAsByte();
    readKeys(pReader);
    ValueListRID vChildren = pReader.getAsValue();
    fChildren = new ArrayList<>(vChildren);
    // There is one null slot per child RID, so slot i matches fChildren.get(i); three children
    // give [null, null, null].
    fChildRecords = new ArrayList<>(Collections.<IRecordStruct<?>> nCopies(fChildren.size(), null));
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    // The level takes one byte, as readFromStream reads it with getAsByte.
    pWriter.addAsByte((byte) fLevel);
    writeKeys(pWriter);
    // Like the keys in writeKeys, the RID list is written with no owner.
    pWriter.addAsValue(new ValueListRID(TypesBase.LIST_RID, fChildren, null));
    pWriter.endValue(fStruct);
  }
}
