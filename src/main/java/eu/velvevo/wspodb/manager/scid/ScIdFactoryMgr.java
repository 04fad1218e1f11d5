package eu.velvevo.wspodb.manager.scid;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.wspodb.config.WspOdbSchema;

/**
 * Gives the scIds of the nodes of the database workspaces: a counter of the database (stored under
 * the property {@link WspOdbSchema#PROPKEY_LASTSCID}) written in base 36; an scId is never given twice.
 */
public class ScIdFactoryMgr extends CounterMgr {

  public ScIdFactoryMgr(IDbDriver pDbDriver) {
    super(WspOdbSchema.MGRKEY_SCIDFACTORY, pDbDriver);
    // The last scId given is kept under this property of the database.
    setPropKeyCounterStorage(WspOdbSchema.PROPKEY_LASTSCID);
  }

  public String newScId() {
    // Base 36 uses the digits 0-9 then a-z. For example, 35 gives "z", 36 gives "10" and 1295
    // gives "zz".
    return Long.toString(nextValue(), 36);
  }
}
