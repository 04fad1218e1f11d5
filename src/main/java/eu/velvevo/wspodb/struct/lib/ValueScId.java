package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbIndexes;
import eu.velvevo.wspodb.config.WspOdbSchema;

/** The scId extension of a node: its id from the ScIdFactory manager (for a root: its workspace code). */
public class ValueScId extends ValueStringCustom {

  public ValueScId(StructScId pStruct, String pScId) {
    super(pStruct, pScId);
  }

  public String getScId() {
    return getPojo();
  }

  /** Keeps the index of the nodes by scId (manager {@link WspOdbSchema#MGRKEY_SCIDINDEX}, if the database has one); roots (workspace codes) are not indexed. */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A root's scId is its workspace code, so records in the roots cluster are not indexed.
    // Without a database the cluster check is skipped and the value is indexed.
    if (pRecord.getDb() != null && pRecord.getIdentity().getClusterId() == pRecord.getDb().getClusterIdByName(WspOdbSchema.CLUSTER_ROOTS)) return;
    // pRemovedValue tells the index to drop the entry instead of keeping it.
    WspOdbIndexes.onPersist(WspOdbSchema.MGRKEY_SCIDINDEX, getScId(), pRecord, pRemovedValue);
  }

  @Override
  public String toString() {
    return getPojo();
  }

  /** Struct of {@link ValueScId}. */
  public static class StructScId extends StructAbstract<ValueScId> {

    public StructScId(ExtendedStructId pId, String pName) {
      super(pId, -6, pName);
    }

    @Override
    public ValueScId readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      // The whole pLen bytes are the scId string.
      return new ValueScId(this, pReader.readString(pLen));
    }

    @Override
    public ValueScId toValue(Object pPojo, IValueOwnerAware pOwner) {
      // A ValueString is unwrapped; any other object is turned into its toString.
      return new ValueScId(this, pPojo == null ? "" : pPojo instanceof ValueString ? ((ValueString) pPojo).getPojo() : pPojo.toString());
    }
  }
}
