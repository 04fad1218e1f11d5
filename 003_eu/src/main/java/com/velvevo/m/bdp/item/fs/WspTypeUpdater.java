package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;

/**
 * Classe utilitaire pour gérer la migration/mise à jour d'un espace de travail vers une nouvelle WspType :
 * - Détermine si une mise à niveau est nécessaire
 * - Vérifie les préconditions de migration
 * - Migre les items
 * - Change le wsptype de l'espace de travail
 */
public class WspTypeUpdater implements IWspHandler.IWspTypeUpdater {
  
  // Handler de l'espace de travail
  protected WspHandler fWspHandler = null;
  
  // WspType courant et cible
  protected WspType fOldWspType = null;
  protected WspType fNewWspType = null;
  
  // Indique si la mise à jour est mineure
  protected boolean fMinorUpdate = false;
  
  public WspTypeUpdater(WspHandler pWspHandler, WspType pNewWspType){
    fWspHandler = pWspHandler;
    fOldWspType = pWspHandler.getWspType();
    fNewWspType = pNewWspType;
    // Without a target type, findAutoUpdateVersion leaves it null. Every operation then reports
    // nothing to do or does nothing.
    if (fNewWspType == null) {
      findAutoUpdateVersion(); 
    }
  }
  
  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#getNewWspType()
   */
  @Override
  public WspType getNewWspType(){
    return fNewWspType;
  }

  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#getWspHandler()
   */
  @Override
  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#isMigrationNeeeded()
   */
	@Override
	public boolean isMigrationNeeeded() throws Exception {
		if (fNewWspType == null) return false;
		checkConcurrentUpdate();
		// A minor update runs the migrator in its non-full mode.
		return new WspMigrator(this, !fMinorUpdate, null).isMigrationNeeded();
	}

  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#getPreconditionsForMigration()
   */
	@Override
	public ILogMsg getPreconditionsForMigration() throws Exception {
    if (fNewWspType == null) return null;
    checkConcurrentUpdate();
    return new WspMigrator(this, !fMinorUpdate, null).checkPreconditions();
	}
  
  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#migrateAndSwitchToNewWspType(IUser, boolean)
   */
  @Override
  public void migrateAndSwitchToNewWspType(IUser pMigrationUser, boolean pSynch) throws Exception {
    if(fNewWspType != null){
        WspMigrator vWspMigrator = new WspMigrator(this, !fMinorUpdate, pMigrationUser);
        // This check runs outside the try, so its exception propagates without marking the
        // migration as failed.
        checkConcurrentUpdate();
        try {
          // When the handler refuses to start the migration, nothing runs.
          if(fWspHandler.xStartMigration(vWspMigrator)){
            if (pSynch) {
              vWspMigrator.run();
            } else {
              LangUtils.getThreadProvider().execute(fWspHandler.getRepository().getUniverse().wrapThreadSession(vWspMigrator));
            }
          }
        } catch(Exception e) {
          // Failures, including those from a synchronous run, are reported to the handler and not
          // rethrown.
          fWspHandler.xMigrationFailed();
        }
    }
  }

  /**
   * @see eu.velvevo.wsp.repos.IWspHandler.IWspTypeUpdater#switchToNewWspType()
   */
  @Override
  public void switchToNewWspType() throws Exception {
    if(fNewWspType != null){
      fWspHandler.xSaveWspType(fNewWspType);
    }
  } 
   
  // TODO Déterminer le type de migration (mineur)
  protected void findAutoUpdateVersion() {
    fNewWspType = null;
    fMinorUpdate = true;
  }
  
  public void checkConcurrentUpdate() throws Exception{
    // Identity comparison against the type captured in the constructor. Any replacement of the
    // handler's WspType since then aborts the operation.
    if(fOldWspType != fWspHandler.getWspType()){
      throw new Exception("Concurrent wspType modification.");
    }
  }
  

}
