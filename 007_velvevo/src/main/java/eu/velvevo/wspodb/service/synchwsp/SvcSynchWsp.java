/*
 * Serves synch workspace requests by handing server synchronization engine lookups to a synch
 * client service, which initAndLinkSvcs finds in the universe by code. setSvcSynchClientCode must
 * run before initAndLinkSvcs, and the engine getters need initAndLinkSvcs to have run first,
 * because until then fSvcSynchC is null. Each newDialog call builds a fresh SvcSynchWspDialog
 * bound to this service.
 */
package eu.velvevo.wspodb.service.synchwsp;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.service.synchc.SvcSynchC;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collection;

public class SvcSynchWsp extends SvcWspBase {

  protected String fSvcSynchClientCode; 
  protected SvcSynchC fSvcSynchC; 

  public Collection<ICSynchEngine> getServerEngines() {
    return fSvcSynchC.getServerEngines();
  }
  
  public ICSynchEngine getServerEngine(Integer pIdServer) {
    return fSvcSynchC.getServerEngine(pIdServer);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSynchWspDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // The cast assumes the service registered under the configured code is a SvcSynchC; any other
    // type throws ClassCastException here.
    fSvcSynchC = (SvcSynchC) fUnivers.getService(fSvcSynchClientCode);
  }

  public void setSvcSynchClientCode(String pSvcSyncClientCode) {
    fSvcSynchClientCode = pSvcSyncClientCode;
  }
}
