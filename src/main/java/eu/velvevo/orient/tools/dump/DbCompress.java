package eu.velvevo.orient.tools.dump;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OStorageDataConfiguration;
import com.orientechnologies.orient.core.id.OClusterPosition;
import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.version.OVersionFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.engine.EngineLocalSc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Compression of the files of a database: the local storage of this OrientDB version reuses the
 * space of the deleted records but never gives it back. A new storage is created beside the
 * database folder (folder "&lt;db&gt;.compress"), the records of the clusters of the application
 * are copied into it at their RIDs (the positions of deleted records are created then deleted
 * again), the clusters of OrientDB (metadata, security, indexes) are those of the new storage.
 * The driver is closed with the copy, the files of the storage are replaced by the new ones (the
 * old ones are kept in "&lt;db&gt;.beforeCompress" until the end) and the driver opens the new
 * storage on its next use. The blobs and the other files of the folder stay.
 */
public class DbCompress {

  /** Clusters created with a database by OrientDB, whose records are not copied. */
  protected static final List<String> ORIENT_CLUSTERS = List.of("internal", "index", "manindex", "orids", "ouser", "orole", "ofunction", "oschedule");

  protected IDbDriver fDbDriver;

  public DbCompress setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
    return this;
  }

  public void compressDb() {
    Path vDbFolder = Paths.get(fDbDriver.getDbPath()).toAbsolutePath().normalize();
    Path vNewFolder = vDbFolder.resolveSibling(vDbFolder.getFileName() + ".compress");
    Path vOldFolder = vDbFolder.resolveSibling(vDbFolder.getFileName() + ".beforeCompress");
    deleteFolder(vNewFolder);
    deleteFolder(vOldFolder);
    // The driver, closed with the copy, opens again only once its files are replaced.
    synchronized(fDbDriver) {
      try {
        buildCompressedStorage(vNewFolder);
      } catch(RuntimeException e) {
        deleteFolder(vNewFolder);
        throw LogMgr.wrapMessage(e, "Compressing the database '%s' failed, it is unchanged.", fDbDriver.getName());
      }
      replaceStorageFiles(vDbFolder, vNewFolder, vOldFolder);
    }
    deleteFolder(vNewFolder);
    deleteFolder(vOldFolder);
  }

  /**
   * Creates the new storage in pFolder and copies the records into it, holding the lock of the
   * storage of the driver, which is closed before the lock is released.
   */
  protected void buildCompressedStorage(Path pFolder) {
    final OStorage vFrom = fDbDriver.getStorage();
    final Database.ODatabaseSc vNewDb = new Database.ODatabaseSc(EngineLocalSc.NAME + ":" + pFolder);
    vNewDb.create();
    final OStorage vTo = vNewDb.getStorage();
    try {
      vFrom.callInLock(() -> {
        copyClusters(vFrom, vNewDb, vTo);
        // Closed before the lock is released: a write that waits for it does not land in the files
        // that are replaced.
        fDbDriver.kill();
        return null;
      }, true);
      // The data segments name their holes file by its absolute path: it becomes relative to the
      // folder of the storage, which is moved.
      for(OStorageDataConfiguration vSegment : vTo.getConfiguration().dataSegments) {
        if(vSegment != null && vSegment.holeFile != null) vSegment.holeFile.path = "${STORAGE_PATH}/" + new File(vSegment.holeFile.path).getName();
      }
      vTo.getConfiguration().update();
    } finally {
      vNewDb.close();
      if(!vTo.isClosed()) vTo.close(true, false);
      Orient.instance().unregisterStorage(vTo);
    }
  }

  protected void copyClusters(OStorage pFrom, Database.ODatabaseSc pNewDb, OStorage pTo) throws IOException {
    List<String> vGaps = new ArrayList<>();
    int vCount = 0;
    for(OCluster vCluster : pFrom.getClusterInstances()) {
      if(vCluster != null) vCount = Math.max(vCount, vCluster.getId() + 1);
    }
    for(int vId = 0; vId < vCount; vId++) {
      OCluster vCluster = pFrom.getClusterById(vId);
      String vName = vCluster != null && vCluster.getId() == vId ? vCluster.getName() : null;
      if(vName == null) {
        // A dropped cluster: its id stays taken until all the clusters are created.
        vName = "compressgap" + vId;
        vGaps.add(vName);
      }
      int vToId = pTo.getClusterIdByName(vName);
      boolean vOrientCluster = vToId >= 0 && ORIENT_CLUSTERS.contains(vName);
      if(vToId < 0) vToId = pNewDb.addCluster(vName, OStorage.CLUSTER_TYPE.PHYSICAL);
      if(vToId != vId) throw new ScException("Cluster '" + vName + "' would get the id " + vToId + " instead of " + vId + " in the compressed storage.");
      if(!vOrientCluster && !vGaps.contains(vName)) copyRecords(pFrom, pTo, vId);
    }
    for(String vGap : vGaps) {
      pTo.dropCluster(vGap, false);
    }
  }

  /**
   * Copies the records of a cluster at their positions: a deleted position gets a record deleted
   * once the cluster is copied.
   */
  protected void copyRecords(OStorage pFrom, OStorage pTo, int pClusterId) throws IOException {
    OClusterPosition vLast = pFrom.getClusterById(pClusterId).getLastPosition();
    if(vLast == null || !vLast.isValid() || vLast.longValue() < 0) return;
    List<OPhysicalPosition> vHoles = new ArrayList<>();
    for(long vPos = 0; vPos <= vLast.longValue(); vPos++) {
      ORecordId vRid = new ORecordId(pClusterId, OClusterPositionFactory.INSTANCE.valueOf(vPos));
      ORawBuffer vRecord = pFrom.readRecord(vRid, null, false, null, false, OStorage.LOCKING_STRATEGY.NONE).getResult();
      boolean vHole = vRecord == null || vRecord.buffer == null;
      byte[] vContent = vHole ? new byte[] {0} : vRecord.buffer;
      byte vType = vHole ? (byte) 'b' : vRecord.recordType;
      OPhysicalPosition vCreated = pTo.createRecord(0, new ORecordId(pClusterId), vContent, OVersionFactory.instance().createVersion(), vType, 0, null).getResult();
      if(vCreated.clusterPosition.longValue() != vPos) throw new ScException("Record " + vRid + " would get the position " + vCreated.clusterPosition + " in the compressed storage.");
      if(vHole) vHoles.add(vCreated);
    }
    for(OPhysicalPosition vHole : vHoles) {
      pTo.deleteRecord(new ORecordId(pClusterId, vHole.clusterPosition), vHole.recordVersion, 0, null);
    }
  }

  /**
   * The files of the storage in pDbFolder go to pOldFolder, those of pNewFolder take their place.
   */
  protected void replaceStorageFiles(Path pDbFolder, Path pNewFolder, Path pOldFolder) {
    try {
      Files.createDirectories(pOldFolder);
      try(Stream<Path> vFiles = Files.list(pDbFolder)) {
        for(Path vFile : (Iterable<Path>) vFiles::iterator) {
          if(Files.isRegularFile(vFile) && DbFiles.isDbFile(vFile.getFileName().toString(), true)) Files.move(vFile, pOldFolder.resolve(vFile.getFileName()));
        }
      }
      try(Stream<Path> vFiles = Files.list(pNewFolder)) {
        for(Path vFile : (Iterable<Path>) vFiles::iterator) {
          if(Files.isRegularFile(vFile)) Files.move(vFile, pDbFolder.resolve(vFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch(IOException e) {
      throw new UncheckedIOException("Replacing the files of " + pDbFolder + " by the compressed ones failed; the former ones are in " + pOldFolder + ".", e);
    }
  }

  protected static void deleteFolder(Path pFolder) {
    if(!Files.exists(pFolder)) return;
    try(Stream<Path> vFiles = Files.walk(pFolder)) {
      vFiles.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
