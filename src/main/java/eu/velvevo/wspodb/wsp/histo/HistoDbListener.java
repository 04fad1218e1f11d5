package eu.velvevo.wspodb.wsp.histo;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.wspodb.config.WspOdbSchema;

/** Creates the cluster of the history entries of the nodes when a database is created. */
public class HistoDbListener implements IDbLifeCycleListener {

  @Override
  public void onCreate(ODatabase pDatabase) {
    // A negative id means there is no cluster of that name, so the cluster is added only once,
    // even on repeated creations.
    if (pDatabase.getClusterIdByName(WspOdbSchema.CLUSTER_HISTO) < 0) pDatabase.addCluster(WspOdbSchema.CLUSTER_HISTO, OStorage.CLUSTER_TYPE.PHYSICAL);
  }

  @Override
  public void onDelete(ODatabase pDatabase) {
  }
}
