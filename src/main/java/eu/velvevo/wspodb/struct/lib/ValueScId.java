package eu.velvevo.wspodb.struct.lib;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbSchema;

/** The scId extension of a node: its id from the ScIdFactory manager (for a root: its workspace code). */
public class ValueScId extends ValueStringCustom {

  public ValueScId(StructScId pStruct, String pScId) {
    super(pStruct, pScId);
  }

  public String getScId() {
    return getPojo();
  }

  /** Keeps the index of the nodes by scId (manager {@link WspOdbSchema#MGRKEY_SCIDINDEX}, if the database has one). */
  @Override
  @SuppressWarnings("unchecked")
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    IDatabase vDb = pRecord.getDb();
    IIndexMonoDbMgr<String, ORID> vIndex = vDb != null ? (IIndexMonoDbMgr<String, ORID>) vDb.getManager(WspOdbSchema.MGRKEY_SCIDINDEX) : null;
    if (vIndex == null || getScId().isEmpty()) return;
    if (pRemovedValue) {
      if (pRecord.getIdentity().equals(vIndex.get(getScId()))) vIndex.remove(getScId());
    } else if (pRecord.getIdentity().isPersistent()) {
      if (!pRecord.getIdentity().equals(vIndex.get(getScId()))) vIndex.put(getScId(), pRecord.getIdentity().copy());
    } else if (vDb instanceof Database) {
      ((Database) vDb).runWhenPersistent(pRecord, () -> vIndex.put(getScId(), pRecord.getIdentity().copy()));
    }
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
      return new ValueScId(this, pReader.readString(pLen));
    }

    @Override
    public ValueScId toValue(Object pPojo, IValueOwnerAware pOwner) {
      return new ValueScId(this, pPojo == null ? "" : pPojo instanceof ValueString ? ((ValueString) pPojo).getPojo() : pPojo.toString());
    }
  }
}
