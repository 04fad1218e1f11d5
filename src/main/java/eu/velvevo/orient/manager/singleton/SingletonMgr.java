package eu.velvevo.orient.manager.singleton;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.DbManagerBase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.StManagerBase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;

/**
 * A single record of the database found by name: its RID is kept in the database properties (key
 * propKeySingletonStorage, the name by default).
 */
public class SingletonMgr extends StManagerBase {

  /**
   * Property key holding the RID; defaults to the manager name.
   */
  protected String fPropKeySingletonStorage;

  /**
   * Access to the singleton from a database.
   */
  public static class SingletonDbMgr extends DbManagerBase {

    protected SingletonDbMgr(SingletonMgr pStManager, IDatabase pDatabase) {
      super(pStManager, pDatabase);
    }

    /**
     * @return the singleton record, or null if not set.
     */
    public <RET extends IRecordStruct<?>> RET getSingleton() {
      // The RID is read from the database properties on each call.
      ORID vRid = ((SingletonMgr) fStManager).getSingletonRid();
      if(vRid == null) return null;
      ORecordInternal<?> vRecord = fDatabase.load(vRid);
      // Null also when the record found is not an IRecordStruct.
      return vRecord instanceof IRecordStruct ? (RET) vRecord : null;
    }

    /**
     * Records pRecord, which must be saved, as the singleton.
     */
    public void setSingleton(IRecordStruct<?> pRecord) {
      ((SingletonMgr) fStManager).setSingletonRid(pRecord != null ? pRecord.getIdentity().copy() : null);
    }
  }

  public SingletonMgr(String pName, IDbDriver pDbDriver) {
    super(pName, pDbDriver);
    // The name is the default key, so two managers with the same name share one property.
    fPropKeySingletonStorage = pName;
  }

  public SingletonMgr setPropKeySingletonStorage(String pPropKey) {
    fPropKeySingletonStorage = pPropKey;
    return this;
  }

  public ORID getSingletonRid() {
    return ((DbDriver) fDbDriver).callOnDbProps(pProps -> {
      IValue<?> vValue = pProps.get(fPropKeySingletonStorage);
      // Only a ValueRID under the key counts; any other value gives null.
      return vValue instanceof ValueRID ? ((ValueRID) vValue).getPojo() : null;
    }, false);
  }

  public void setSingletonRid(ORID pRid) {
    ((DbDriver) fDbDriver).callOnDbProps(pProps -> {
      // Null removes the key, so getSingletonRid then gives null.
      if(pRid != null) {
        pProps.put(fPropKeySingletonStorage, new ValueRID(pRid));
      } else {
        pProps.remove(fPropKeySingletonStorage);
      }
      return null;
    }, true);
  }

  @Override
  public IDbManager newDbManager(IDatabase pDatabase) {
    return new SingletonDbMgr(this, pDatabase);
  }
}
