package eu.velvevo.orient.service.synchc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.counter.ICounterMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.struct.lib.synch.SynchTypes;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;
import eu.velvevo.orient.synch.client.ICSynchEngine;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * Parametres :<br>
 * - <b>paramServer</b> = serverId : si on souhaite préciser avec quel serveur le dialogue doit avoir lieu. Attention, certaines actions peuvent ne pas prendre en compte le serverId. <br>
 * - <b>actionCode</b> = CdAction :<br>
 *  • ListServers :<br>
 *    - <i>result:</i> summary des servers trouvés {servers:[{id, url, title}], messageException} <br>
 *  • CreateServer : Créé un server, les prop +/- id sont dans les paramètres.<br>
 *    - <i>result:</i> idem ListServers <br>
 *  • SetServerProps : Met à jour les propriété d'un server, les prop +/- id sont dans les paramètres.<br>
 *    - <i>result:</i> idem ListServers <br>
 *  • GetServerInfo : Récupère des infos sur un server, id nécessaire.<br>
 *    - <i>result:</i> summary du server n (idem ListServers) et id, props, connectionProps, errorMessage <br>
 *  • ConnectServer : <br>
 *    - <i>result:</i> idem GetServerInfo <br>
 *  
 */

public class SvcSynchCDialog extends SvcDialogBase {

  public static final String CDACTION_LISTSERVERS = "ListServers";
  public static final String CDACTION_CREATESERVER = "CreateServer";
  public static final String CDACTION_SETSERVERPROPS = "SetServerProps";
  public static final String CDACTION_DELETESERVER = "DeleteServer";
  public static final String CDACTION_GETSERVERINFO = "GetServerInfo";
  public static final String CDACTION_CONNECTSERVER = "ConnectServer";
  public static final String CDACTION_DISCONNECTSERVER = "DisconnectServer";
  
  public static final String SYNCHSERVPROP_ID = "id";
  public static final String SYNCHSERVPROP_URL = "url";
  public static final String SYNCHSERVPROP_TITLE = "title";
  public static final String SYNCHSERVPROP_CONNECTIONPROPS = "connectionProps";
  public static final String SYNCHSERVPROP_ADDITIONALPROPS = "additionalProps";
  public static final String PARAM_ADDITIONALPROPS = "additionalProps"; //Uniquemet uniquement des propriétés de additionalProps en paramètre
  

  protected Map<String, Object> fParamProps = null;
  /**
   * Stays 0 when no server parameter is set.
   */
  protected int fParamServerId;
  
  protected ICSynchEngine fServerEngine = null;
  protected ILogMsg fMessageException = null;


  public SvcSynchCDialog(SvcSynchC pService) {
    super(pService);
  }

  /**
   * Retourne l'id du server opérant avec le dialogue
   * 
   * @return the paramServerId
   */
  public int getParamServerId() {
    return fParamServerId;
  }

  /**
   * Initialise l'id du server opérant avec le dialog
   * 
   * @param paramServerId the paramServerId to set
   */
  public void setParamServerId(int paramServerId) {
    this.fParamServerId = paramServerId;
  }

  /**
   * La map des paramètres de la requete
   * @return the paramProps
   */
  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  /**
   * Initialise la map des paramètres de la requete
   * @param paramProps the fParamProps to set
   */
  public void setParamProps(Map<String, Object> paramProps) {
    this.fParamProps = paramProps;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Falls back to the shared reader when the exec frame declares none; getDialogResult does the
    // same with the sender.
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcSynchCReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcSynchCSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_LISTSERVERS;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // The dialog itself is the result for every action handled here; unknown actions are delegated
    // to the base class.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      if(CDACTION_LISTSERVERS.equals(vCdAction)) {
        getServerEngines();
      }
      else if(CDACTION_CREATESERVER.equals(vCdAction)) {
        createServer();
      }
      else if(CDACTION_SETSERVERPROPS.equals(vCdAction)) {
        updateServer();
      }
      else if(CDACTION_GETSERVERINFO.equals(vCdAction)) {
        getServerEngine();
      }
      else if(CDACTION_CONNECTSERVER.equals(vCdAction)) {
        // When no engine matches fParamServerId, getServerEngine returns null and the resulting
        // exception is caught below.
        getServerEngine().getConnection().authenticate(Options.mapToOptions(fParamProps));
      }
      else if(CDACTION_DISCONNECTSERVER.equals(vCdAction)) { 
        getServerEngine().getConnection().disconnect(Options.mapToOptions(fParamProps));
      }
      else {
        vResult = super.xExecuteDialog();
      }
    } catch(Exception e){
      // Errors are not rethrown: they are kept in fMessageException so the result can report them,
      // and the dialog is still returned.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  public Collection<ICSynchEngine> getServerEngines() {
    return ((SvcSynchC)fService).getServerEngines();
  }

  public ICSynchEngine getServerEngine() {
    // The engine is looked up once and cached, so a later change of fParamServerId does not
    // refresh it. A miss is not cached and is looked up again on the next call.
    if(fServerEngine == null) {
      fServerEngine = ((SvcSynchC)fService).getServerEngine(fParamServerId);
    }
    return fServerEngine;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  protected void createServer() throws Exception {
    SvcSynchC vSvc = (SvcSynchC)fService;
    IDatabase vDb = vSvc.getDbDriver().getThreadLocalDatabase();
    // The cluster is created before the transaction begins, so a rollback does not remove it.
    vSvc.ensureClusterSynchroExist(vDb);
    vDb.begin();
    ValueSynchServer vServer;
    try {
      @SuppressWarnings("unchecked")
      IRecordStruct<ValueSynchServer> vRecord = (IRecordStruct<ValueSynchServer>)vDb.newRecord("synchro");
      vServer = vRecord.setValue(SynchTypes.SYNCH_SERVER.toValue(null, vRecord));
      ICounterMgr vCounter = (ICounterMgr)vDb.getManager("synchServerIdFactory");
      // Ids come from the synchServerIdFactory counter narrowed to int: 2147483648 would become
      // -2147483648.
      vServer.setId((int)vCounter.nextValue());
      setServerProps(vServer);
      vDb.save(vRecord);
    }catch(Exception e){
      // Rolled back and rethrown, so no engine is registered for a failed creation.
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    // The engine is registered only after commit, so it is never built on an unsaved record.
    fServerEngine = ((SvcSynchC)fService).addServerEngine(vServer);
  }
  
  protected void updateServer() throws Exception {
    SvcSynchC vSvc = (SvcSynchC)fService;
    IDatabase vDb = vSvc.getDbDriver().getThreadLocalDatabase();
    ICSynchEngine vSynchEngine = getServerEngine();
    // Only servers that already have an engine can be updated; an unknown id ends in an exception.
    if(vSynchEngine != null){
      vDb.begin();
      try {
        ValueSynchServer vServer = (ValueSynchServer) vSynchEngine.getSynchServerProperties();
        setServerProps(vServer);
        vDb.save(vServer.getMainRecord());
      }catch (Throwable e) {
        vDb.rollback();
        // Any Throwable is wrapped so that it can leave through the throws Exception signature.
        throw TunneledException.wrap(e);
      }
      vDb.commit();
    }
    else {
      throw LogMgr.newException("ServerSynch not found : "+fParamServerId);
    }
  }

  /**
   * Fille les propriétés du ValueSynchServer à partir des infos transmises par le dialog
   * 
   * @param pServer
   */
  protected void setServerProps(ValueSynchServer pServer) {
    // fParamProps must be non-null. The synch type is always reset to this service's code. Keys
    // absent from the request leave the current value unchanged, so an update only touches what it
    // sends.
    pServer.setSynchType(getService().getSvcCode());
    
    // Url
    Object vUrl = fParamProps.get(SYNCHSERVPROP_URL);
    if(vUrl != null){
      pServer.setUrl(vUrl.toString());
    }
    // Title
    Object vTitle = fParamProps.get(SYNCHSERVPROP_TITLE);
    if(vTitle != null){
      pServer.setTitle(vTitle.toString());
    }
    // Connection properties
    Object vConnProps = fParamProps.get(SYNCHSERVPROP_CONNECTIONPROPS);
    if(vConnProps != null){
      // Connection and additional properties are merged into the existing maps rather than
      // replacing them, so keys missing from the request keep their old values. Each value must be
      // a Map or the cast throws.
      pServer.getOrCreateConnectionProps().putAllPojo((Map<?,?>)vConnProps);
    }
    // Additional properties
    Object vAddProps = fParamProps.get(SYNCHSERVPROP_ADDITIONALPROPS);
    if(vAddProps != null){
      pServer.getOrCreateAdditionalProps().putAllPojo((Map<?,?>)vAddProps);
    }

  }
  
  
  
  
}
