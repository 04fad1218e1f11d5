package eu.velvevo.userodb.config;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.init.IDbDriverConfig;
import eu.velvevo.orient.manager.sharedtree.SharedTreeStMgr;
import eu.velvevo.orient.struct.lib.synch.SynchConfig;

/**
 * Sets durable commits (synchronous commit and synchronised transaction log) before the sync,
 * version and manager setup.
 */
public class UserDbDriverConfig implements IDbDriverConfig {

  /**
   * Configure your OrientDb driver (i.e. manager, triggers, listeners, struct initialisation, db version)
   */
  @Override
  public void configureDriver(IDbDriver pDriver) {
    // Passer à true le commit synchrone (l'appel à Fsync du commit)
    OGlobalConfiguration.TX_COMMIT_SYNCH.setValue(true);
    // Vérification : activer les log de transactions
    OGlobalConfiguration.TX_USE_LOG.setValue(true);
    // Synchroniser ces logs de transactions
    OGlobalConfiguration.TX_LOG_SYNCH.setValue(true);
    // Configurer les propriétés liées à la synchronisation
    new SynchConfig().configureDriver(pDriver);

    // Configurer la version de la DB
    pDriver.setTargetDbVersion(UserOdbSchema.DBVERSION_user, 0);
    // Ajouter le sharedTreeManager
    if (pDriver.getManager("sharedTreeManager") == null) {
      // Registered only when no manager of that name exists yet, so configuring a driver twice
      // never adds a second shared tree manager.
      pDriver.addManager(new SharedTreeStMgr(pDriver));
    }

    // Initialiser nos types
    UserOdbTypes.init();
  }
}
