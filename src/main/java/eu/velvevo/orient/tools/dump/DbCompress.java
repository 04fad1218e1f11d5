package eu.velvevo.orient.tools.dump;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDbDriver;

/**
 * Compression of the files of a database.
 */
public class DbCompress {

  protected IDbDriver fDbDriver;

  public DbCompress setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
    return this;
  }

  /**
   * The local storage of this OrientDB version reuses the space of deleted records but cannot
   * shrink its files in place; a compression keeping the record ids is not available.
   */
  public void compressDb() {
    throw new ScException("The database '" + fDbDriver.getName() + "' can not be compressed: its storage does not support it.");
  }
}
