/*
 * Service that wraps one database driver. Stopping the service closes the driver, and each thread
 * session opens and then closes the driver's thread-local database. A record reference is resolved
 * by trying the registered identifiers in list order, then by parsing it as a plain record id.
 * Failures are logged through LogMgr.removeException and give null instead of an exception.
 */
package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.universe.IThreadSession;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

import java.util.ArrayList;
import java.util.List;

public class SvcOdbDriver extends SvcBase implements ISvcDbDriver, IThreadSession {

  protected IDbDriver fDriver;
  /**
   * Filled by the loader through getRecIdentifiers; list order decides which identifier is tried
   * first.
   */
  protected List<IRecordIdentifier> fRecIdentifiers = new ArrayList<IRecordIdentifier>();
  
  public SvcOdbDriver(IDbDriver pDriver) {
    fDriver = pDriver;
  }

  @Override
  public IDbDriver getDbDriver() {
    return fDriver;
  }
  
  @Override
  public ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) {
    for(IRecordIdentifier vRecIdentif : fRecIdentifiers){
      // The first identifier that claims the reference and loads it without throwing wins; if its
      // load throws, later identifiers are still tried.
      if(vRecIdentif.handleRef(pRefRecord)){
        try {
          return vRecIdentif.getRecordByRef(pRefRecord, pDb);
        }catch(Exception e){
          LogMgr.removeException(e);
        }
      }
    }
    
    ORecordInternal<?> vRec = null;
    // Only a ':' after the first character triggers parsing: '12:5' is loaded, while ':5' or '12'
    // return null.
    if(pRefRecord.indexOf(':') > 0){
      try {
        vRec = (ORecordInternal<?>) pDb.load(new ORecordId(pRefRecord));
      }catch(Exception e){
        LogMgr.removeException(e);
      }
    }
    return vRec;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void stopSvc() {
    this.fDriver.close();
  }

  @Override
  public void startThreadSession() {
    fDriver.openThreadLocalDatabase();
  }
  
  @Override
  public void endThreadSession() {
    fDriver.closeThreadLocalDatabase();
  }

  public List<IRecordIdentifier> getRecIdentifiers() {
    // Returns the field's own list, so a caller's additions change lookup order directly.
    return fRecIdentifiers;
  }

}
