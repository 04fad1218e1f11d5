/*
 * Orient engine, registered under the name local-sc and reported as shared, that creates
 * StorageLocalSc storages, passing the database name as both storage name and path, with the mode
 * taken from the configuration.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.engine.OEngineAbstract;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.File;
import java.util.Map;

/**
 * Engine Orient créant des storages {@link StorageLocalSc}.
 */
public class EngineLocalSc extends OEngineAbstract {

  public static final String NAME = "local-sc";

  @Override
  public OStorage createStorage(String iDbName, Map<String, String> iConfiguration) {
    try {
      return new StorageLocalSc(iDbName, iDbName, getMode(iConfiguration));
    } catch (Exception e) {
      // A failure is annotated with the database name and the absolute working directory, then
      // wrapped so it propagates as an unchecked exception.
      throw TunneledException.wrap((Exception) LogMgr.addMessage(e, "Error on opening database: %s. Current location is: %s", iDbName, new File(".").getAbsolutePath()));
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean isShared() {
    return true;
  }

}
