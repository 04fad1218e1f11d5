package eu.velvevo.wspodb.manager.reposprops;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.singleton.SingletonMgr;
import eu.velvevo.wspodb.config.WspOdbSchema;

/** The record of the properties of the repository whose workspaces are kept in the database. */
public class ReposPropertiesMgr extends SingletonMgr {

  public ReposPropertiesMgr(IDbDriver pDbDriver) {
    // The manager is registered under the repository properties key of the schema. The record is
    // found through that key.
    super(WspOdbSchema.MGRKEY_REPOSPROPERTIES, pDbDriver);
  }
}
