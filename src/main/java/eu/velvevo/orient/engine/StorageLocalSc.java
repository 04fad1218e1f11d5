/*
 * Adds to the OrientDB local storage a link back to its driver, a delete by plain int version, and
 * a text report of the storage check. The driver is unset when the storage is built and must be
 * set with setDriver before getDriver is useful.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OVersionFactory;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;

import java.io.IOException;

/**
 * The "local" OrientDB storage used by the drivers ({@link EngineLocalSc}): one instance by driver,
 * shared by all its databases.
 */
public class StorageLocalSc extends OStorageLocal implements IStorage {

  /**
   * Null until setDriver is called, so getDriver returns null before then.
   */
  protected IDbDriver fDriver;

  public StorageLocalSc(String pName, String pFilePath, String pMode) throws IOException {
    super(pName, pFilePath, pMode);
  }

  @Override
  public IDbDriver getDriver() {
    return fDriver;
  }

  public void setDriver(IDbDriver pDriver) {
    fDriver = pDriver;
  }

  @Override
  public OStorageOperationResult<Boolean> deleteRecord(ORecordId pRid, int pVersion, int pMode, ORecordCallback<Boolean> pCallback) {
    // The int is used as the counter of a new ORecordVersion, and the overload that takes a
    // version object does the delete.
    ORecordVersion vVersion = OVersionFactory.instance().createVersion();
    vVersion.setCounter(pVersion);
    return deleteRecord(pRid, vVersion, pMode, pCallback);
  }

  /**
   * Checks the clusters and data segments of the storage.
   * 
   * @param pOptions "verbose" (true / false): details of each checked item.
   */
  @Override
  public void checkStorage(final Appendable pReport, Object... pOptions) throws Exception {
    boolean vVerbose = false;
    // Options are read as name/value pairs, and a last name with no value is skipped. For example
    // ("verbose", "true") gives true, while ("verbose", 1) gives false, because "1" does not parse
    // as true.
    for(int i = 0; pOptions != null && i + 1 < pOptions.length; i += 2) {
      if("verbose".equals(pOptions[i])) vVerbose = Boolean.parseBoolean(String.valueOf(pOptions[i + 1]));
    }
    // The callback cannot throw the checked IOException, so a failed append is kept here and
    // thrown once check returns; a later failure replaces an earlier one.
    final IOException[] vError = new IOException[1];
    boolean vOk = check(vVerbose, pMessage -> {
      try {
        pReport.append(pMessage);
      } catch(IOException e) {
        vError[0] = e;
      }
    });
    if(vError[0] != null) throw vError[0];
    // The summary is appended only if no message append failed.
    pReport.append(vOk ? "\nStorage is OK.\n" : "\nStorage has errors.\n");
  }
}
