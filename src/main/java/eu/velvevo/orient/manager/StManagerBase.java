package eu.velvevo.orient.manager;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/**
 * Base of the storage managers: a name and a driver, nothing to do when the driver opens or
 * closes.
 */
public abstract class StManagerBase implements IStManager {

  protected final String fName;
  protected final IDbDriver fDbDriver;

  protected StManagerBase(String pName, IDbDriver pDbDriver) {
    fName = pName;
    fDbDriver = pDbDriver;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  /**
   * The three driver hooks do nothing here; subclasses override the ones they need.
   */
  @Override
  public void onOpenDriver(IDatabase pDatabase) {
  }

  @Override
  public void onCloseDriver() {
  }

  @Override
  public void onDeleteDriver() {
  }

  @Override
  public String toString() {
    // Gives the simple class name and the manager name, e.g. "BlobStMgr:blobManager".
    return getClass().getSimpleName() + ":" + fName;
  }
}
