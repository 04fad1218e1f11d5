package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.wspodb.config.WspOdbSchema;

/** Creates the cluster of the versions of the workspaces when a database is created. */
public class VersionDbListener implements IDbLifeCycleListener {

  @Override
  public void onCreate(ODatabase pDatabase) {
    // A negative id means there is no cluster of that name, so the cluster is added only once,
    // even when creation runs again.
    if (pDatabase.getClusterIdByName(WspOdbSchema.CLUSTER_VERSIONS) < 0) pDatabase.addCluster(WspOdbSchema.CLUSTER_VERSIONS, OStorage.CLUSTER_TYPE.PHYSICAL);
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }
}
