package eu.velvevo.orient.service.synchc;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.service.synch.SvcSynchAbstract;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.orient.synch.client.engine.CSynchEngine;
import eu.velvevo.orient.synch.client.engine.ScenariConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Un SvcSynch peut échanger avec des SvcSynch1 et eux-mêmes peuvent servir de hub vers d'autres SvcSynch1. Pour un SvcSynch correspond plusieurs couples base/vue sur un SvcSynch1 ou
 * d'autres SvcSynch.
 */
public class SvcSynchC extends SvcSynchAbstract {

  /**
   * Si définies, par les propriétés statiques des servers synchro (table de synchro d'id pour laquelle passe un objet transmis entre serveurs) gérés par le service.
   * <p>
   * Si une propriété statique server (clef est l'id du server) est définie et qu'aucun engine n'existe pour ce server, alors on crée l'object serveur dans le cluster synchro.
   */
  protected Map<Integer, ValueSynchServer> fStaticServerDefs;

  /**
   * Servers synch avec lesquels le service est appelé à dialoguer
   */
  protected Map<Integer, ICSynchEngine> fSynchEngines = new HashMap<Integer, ICSynchEngine>();

  /**
   * Live view of the engine map: engines added later show up in it.
   */
  public Collection<ICSynchEngine> getServerEngines() {
    return fSynchEngines.values();
  }

  public ICSynchEngine getServerEngine(Integer pIdServer) {
    return fSynchEngines.get(pIdServer);
  }

  /**
   * Builds, initialises and caches an engine for a server record; an engine already cached under
   * the same id is replaced.
   */
  public ICSynchEngine addServerEngine(ValueSynchServer pSynchServerProps){
    pSynchServerProps.getMainRecord().unpin();
    //Créer l'engine à partir des propriétés
    CSynchEngine vSynchServer = new CSynchEngine();
    //@todo Ajouter des connexions pour des protocoles plus adaptés à des usages SSE3
    vSynchServer.setConnection(new ScenariConnection());
    // Uses fVocab as it stands, so initVocab must already have run.
    vSynchServer.initEngine(pSynchServerProps, getUniverse(), getDbDriver(), fObjectFactory, fVocab);
    //L'ajouter au cache
    fSynchEngines.put(pSynchServerProps.getId(), vSynchServer);
    return vSynchServer;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSynchCDialog(this);
  }

  /**
   * On lit tous les servers de la table de synchro pour lesquels ce service est concerné.
   * <p>
   * Après l'initialisation de ce service, on peut utiliser {@link #getServerEngines()} et {@link #getServerEngine(Integer)} pour accéder aux engines synch vers ces servers.
   */
  @Override
  public void initAndLinkSvcs(){
    // The vocabulary is built first because every engine created below receives fVocab.
    initVocab();
    IDbDriver vDbDriver = getDbDriver();
    // Opens a thread-local database for the whole initialisation; the finally block closes it
    // whatever happens.
    IDatabase vDb = vDbDriver.openThreadLocalDatabase();
    try{
      // A negative cluster id means the synchro cluster does not exist yet, so there is nothing to
      // browse.
      if(vDb.getClusterIdByName("synchro")>=0){ //$NON-NLS-1$
        ORecordIteratorCluster<ORecordInternal<?>> vRecIt = vDb.browseCluster("synchro"); //$NON-NLS-1$
        while(vRecIt.hasNext()){
          ORecordInternal<?> vRec = vRecIt.next();
          vRec.unpin();
          if(vRec instanceof IRecordStruct<?>){
            IValue<?> vValue = ((IRecordStruct<?>)vRec).getValue();
            if(vValue instanceof ValueSynchServer){
              ValueSynchServer vServerProps = (ValueSynchServer)vValue;
              // The synchro cluster may hold servers of other services; only those whose synch
              // type equals this service's code are taken.
              if(vServerProps.getSynchType().equals(fCode)){
                vRec.unpin();
                CSynchEngine vSynchServer = new CSynchEngine();
                vSynchServer.setConnection(new ScenariConnection());
                vSynchServer.initEngine(vServerProps, getUniverse(), vDbDriver, fObjectFactory, fVocab);
                fSynchEngines.put(vServerProps.getId(), vSynchServer);
              }
            }
          }
        }
      }
      // Static definitions only create records for ids with no engine loaded from the cluster;
      // existing servers are left untouched.
      if(fStaticServerDefs != null && fStaticServerDefs.size()>0){
        ensureClusterSynchroExist(vDb);
        for(ValueSynchServer vServerDef:fStaticServerDefs.values()){
          ICSynchEngine vSynchServer = fSynchEngines.get(vServerDef.getId());
          if(vSynchServer != null){
            //@todo compléter les propriétés si besoin ?
          }
          else { //On n'avait pas d'engine synch vers server
            // The cluster is ensured first so that this record can be created even on a fresh
            // database.
            IRecordStruct vNewRec = vDb.newRecord("synchro"); //$NON-NLS-1$
            // The definition is copied into the new record so the stored value belongs to that
            // record, not to the shared static definition.
            ValueSynchServer vServerProps = (ValueSynchServer)vServerDef.copy(vNewRec, IValue.CopyObjective.forDuplicate);
            vNewRec.setValue(vServerProps);
            vDb.save(vNewRec);
            addServerEngine(vServerProps);
          }
        }
      }
    } finally {
      vDbDriver.closeThreadLocalDatabase();
    }
  }

  public void ensureClusterSynchroExist(IDatabase pDb){
    // Creates the cluster on demand as a physical cluster; calling it again does nothing.
    if(pDb.getClusterIdByName("synchro")<0){ //$NON-NLS-1$
      //Le cluster Synchro n'a pas encore été créé
      pDb.addCluster("synchro", OStorage.CLUSTER_TYPE.PHYSICAL); //$NON-NLS-1$
    }
  }

  protected ValueSynchServer getStaticServerDef(Integer pServerId){
    if(fStaticServerDefs == null){
      return null;
    }
    return fStaticServerDefs.get(pServerId);
  }

  /**
   * The map is created lazily, and a definition with an id already present replaces the earlier
   * one.
   */
  protected void putStaticServerDef(ValueSynchServer pServerDef){
    if(fStaticServerDefs == null){
      fStaticServerDefs = new HashMap<Integer, ValueSynchServer>();
    }
    // Stamping this service's code makes the saved record match the synch type filter in
    // initAndLinkSvcs on the next start.
    pServerDef.setSynchType(fCode);
    fStaticServerDefs.put(pServerDef.getId(), pServerDef);
  }
}
