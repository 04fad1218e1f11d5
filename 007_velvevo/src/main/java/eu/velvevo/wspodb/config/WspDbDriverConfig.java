/*
 * Sets up a database driver for the workspace store on top of the user-store setup. It runs the
 * user configuration, sets the target schema version, initialises the types, registers three
 * lifecycle listeners, and then adds managers. The shared tree, blob and ScId factory managers are
 * added only when no manager is registered under their key. The two index managers, the repository
 * properties manager and the scheduler manager are added unconditionally. The nested listener
 * creates the roots cluster when a database is created.
 */
package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.init.IDbDriverConfig;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.index.impl.IndexMonoRidStMgr;
import eu.velvevo.orient.manager.scheduler.SchedulerStMgr;
import eu.velvevo.orient.manager.sharedtree.SharedTreeStMgr;
import eu.velvevo.userodb.config.UserDbDriverConfig;
import eu.velvevo.wspodb.manager.reposprops.ReposPropertiesMgr;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.wsp.histo.HistoDbListener;
import eu.velvevo.wspodb.wsp.vers.VersionDbListener;

public class WspDbDriverConfig implements IDbDriverConfig{

  @Override
  public void configureDriver(IDbDriver pDriver){
    // The user configuration runs first, so anything it registers is already present when the
    // getManager null checks below run.
    new UserDbDriverConfig().configureDriver(pDriver);
    //Enregistrement de la version de la base
    pDriver.setTargetDbVersion(WspOdbSchema.DBVERSION_wsp, 0);

    //Initialisation des types
    WspOdbTypes.init();

    //Création des clusters si besoin
    pDriver.registerDbLifeCycleListener(new DefautDbListener());

    //Listener application chaque cycle de vie de la base (création, ouverture, fermeture, ...)
    pDriver.registerDbLifeCycleListener(new HistoDbListener());
    // Listeners are registered in this order, after the listener that creates the roots cluster.
    pDriver.registerDbLifeCycleListener(new VersionDbListener());

    //Enregistrement de managers (ScId)
    if(pDriver.getManager("sharedTreeManager") == null) pDriver.addManager(new SharedTreeStMgr(pDriver));
    if(pDriver.getManager("blobManager") == null) pDriver.addManager(new BlobStMgr(pDriver));
    // Each of these three managers is added only when the driver returns null for its key.
    if(pDriver.getManager(WspOdbSchema.MGRKEY_SCIDFACTORY) == null) pDriver.addManager(new ScIdFactoryMgr(pDriver));

    //Manager d'index pour les ScId
    pDriver.addManager(new IndexMonoRidStMgr<>(WspOdbSchema.MGRKEY_SCIDINDEX, pDriver).setStructTree(WspOdbTypes.TREE_SCID));

    // A second single-value index, like the ScId one but keyed by workspace alias code and stored
    // in its own tree.
    pDriver.addManager(new IndexMonoRidStMgr<>(WspOdbSchema.MGRKEY_WspAliasCode_INDEX, pDriver).setStructTree(WspOdbTypes.TREE_WSPALIASCODE));
    pDriver.addManager(new ReposPropertiesMgr(pDriver));

    pDriver.addManager(new SchedulerStMgr(pDriver));

  }


  protected static class DefautDbListener implements IDbLifeCycleListener{

    @Override
    public void onCreate(ODatabase pDatabase){
      // A negative id means the cluster does not exist, so the roots cluster is added only once
      // even if onCreate runs against a database that already has it.
      if(pDatabase.getClusterIdByName(WspOdbSchema.CLUSTER_ROOTS) < 0) pDatabase.addCluster(WspOdbSchema.CLUSTER_ROOTS, OStorage.CLUSTER_TYPE.PHYSICAL);
    }

    @Override
    public void onDelete(ODatabase pDatabase){}

  }

}
