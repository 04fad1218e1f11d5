/*
 * Prepares a driver for synch values by loading the synch struct declarations and registering a
 * transaction-number manager and a counter manager under the SynchSchema keys.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.init.IDbDriverConfig;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.manager.transacnumber.TransacNumberStMgr;

public class SynchConfig implements IDbDriverConfig{

  @Override
  public void configureDriver(IDbDriver pDriver) {
    //l'initialisation des Types Struct des stamps
    SynchTypes.init();
    //Les managers dédiés aux stamps
    if(pDriver.getManager(SynchSchema.MGRKEY_TOUCHSTAMPFACTORY) == null){
      pDriver.addManager(new TransacNumberStMgr(SynchSchema.MGRKEY_TOUCHSTAMPFACTORY, pDriver));
    }
    if(pDriver.getManager(SynchSchema.MGRKEY_SYNCHSERVERIDFACTORY) == null){
      pDriver.addManager(new CounterMgr(SynchSchema.MGRKEY_SYNCHSERVERIDFACTORY, pDriver).setOffsetBySeries(1));
    }
  }

}
