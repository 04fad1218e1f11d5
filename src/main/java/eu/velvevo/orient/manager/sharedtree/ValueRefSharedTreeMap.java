/*
 * Holds only the RID of a shared tree's record; getPojo loads the tree through the driver's
 * sharedTreeManager on each call, so no map is kept in this value. writeValue gives the fixed
 * 10-byte body that StructRefSharedTreeMap reads back.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.SortedMap;

/**
 * Reference to a shared tree: the map of the tree is given by {@link #getPojo()}.
 */
public class ValueRefSharedTreeMap extends ValueUpdatableAbstract<SortedMap<?, ?>> {

  protected final IStruct<?> fStruct;
  /**
   * Null when the reference points to no tree.
   */
  protected ORID fTreeRid;

  protected ValueRefSharedTreeMap(IStruct<?> pStruct, ORID pTreeRid, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fTreeRid = pTreeRid;
  }

  protected ValueRefSharedTreeMap(IStruct<?> pStruct, StructReader pReader, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fStruct = pStruct;
    ORID vRid = StructRID.readRid(pReader);
    // A RID read with a negative cluster id is taken as no tree and kept as null.
    fTreeRid = vRid.getClusterId() >= 0 ? vRid : null;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  public ORID getTreeRid() {
    return fTreeRid;
  }

  public void setTreeRid(ORID pTreeRid) {
    fTreeRid = pTreeRid;
    // Marking dirty lets the owner chain, up to the record, know the RID has changed.
    setDirty();
  }

  /**
   * @return the map of the shared tree, or null.
   */
  @Override
  public SortedMap<?, ?> getPojo() {
    IDatabase vDb = getDb();
    // A value not attached to a record has no database, so it gives null, as does an empty
    // reference.
    if(vDb == null || fTreeRid == null) return null;
    ISharedTreeStMgr vMgr = vDb.getDriver().getManager(SharedTreeStMgr.NAME);
    // Null when no manager is registered under that name or the record holds no tree.
    ValueTree<?, ?> vTree = vMgr != null ? vMgr.getSharedTree(vDb, fTreeRid) : null;
    return vTree != null ? vTree.getPojo() : null;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The estimate 10 matches the fixed length declared by StructRefSharedTreeMap.
    pWriter.startValue(fStruct, 10);
    ValueRID.writeRid(pWriter, fTreeRid);
    pWriter.endValue(fStruct);
  }

  @Override
  public <RET extends IValue<SortedMap<?, ?>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The cast assumes pFromValue is a ValueRefSharedTreeMap. Only the RID is copied, so for both
    // objectives the copy refers to the same tree.
    fTreeRid = ((ValueRefSharedTreeMap) pFromValue).fTreeRid;
    setDirty();
    return (RET) this;
  }
}
