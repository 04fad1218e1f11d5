/*
 * Runs the administration actions of an OrientDb-backed database for one HTTP dialog.
 * xExecuteDialog picks the action from getCdAction(). When enhanced security is on, it checks that
 * action's permission first. It then runs the maintenance work: rebuild, integrity and storage
 * checks, backup start and end, delete, truncate, XML update, file sync and compression. Any
 * outcome or exception is stored in fMessageException rather than thrown. The Browse, Info and
 * ListBlobs actions produce no output during execution. SvcAdminOdbSender later calls
 * executeBrowse, buidInfos or listBlobs to write the response, and only does so when no message
 * was stored. Parameters arrive in fParamProps as a record reference String, a request Map or a
 * Collection nesting either, plus fParamStream for updates.
 */
package eu.velvevo.orient.service.adminodb;

import bsh.Interpreter;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.velvevo.xerces.serialize.OutputFormat;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.manager.blob.IBlobStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.dump.DbCompress;
import eu.velvevo.orient.tools.export.XmlExportHelper;
import eu.velvevo.orient.tools.export.XmlImportHelper;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.collection.IRecordFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p>
 * Dialog du service {@link SvcAdminOdb} pour l'administration d'une base orientDb.
 * </p>
 * <p>
 * Voir le code de {@link #xExecuteDialog()} pour voir les fonctionnalités.
 * </p>
 **/
public class SvcAdminOdbDialog extends SvcDialogBase {

  public static String sPathBackup = "../backup";

  /**
   * Action codes are matched with case-sensitive equals against getCdAction() in xExecuteDialog.
   * Any other code is handed to the superclass, and Browse is the fallback returned by
   * getDefaultCdAction.
   */
  public static final String CDACTION_Info = "Info";
  public static final String CDACTION_Browse = "Browse";
  public static final String CDACTION_Rebuild = "Rebuild";
  public static final String CDACTION_DeleteRecords = "DeleteRecords";
  public static final String CDACTION_UpdateRecords = "UpdateRecords";
  public static final String CDACTION_TruncateRecords = "TruncateRecords";
  public static final String CDACTION_CheckRefIntegrity = "CheckRefIntegrity";
  public static final String CDACTION_CheckStorage = "CheckStorage";
  public static final String CDACTION_CheckAuto = "CheckAuto";
  public static final String CDACTION_BackupDb = "BackupDb";
  public static final String CDACTION_EndBackup = "EndBackup";
  public static final String CDACTION_SynchFiles = "SynchFiles";
  public static final String CDACTION_CompressDb = "CompressDb";
  public static final String CDACTION_ListBlobs = "ListBlobs";

  /**
   * Un éventuel message d'erreur retourné (les exceptions ne sont pas remontées).
   */
  protected ILogMsg fMessageException;

  /**
   * Les paramètres définis en JSON, puis désérialisés.
   */
  protected Object fParamProps;

  /** Le stream contenant les paramètres pour l'action de mise à jour des records. */
  protected InputStream fParamStream;

  /**
   * Constructeur.
   * 
   * @param pService sp via l'univers.
   */
  public SvcAdminOdbDialog(SvcAdminOdb pService) {
    super(pService);
  }

  // Getters & setters {

  /**
   * @return le paramètre au format JSON du dialog (écriture côté client, lecture côté serveur).
   */
  public Object getParamProps() {
    return fParamProps;
  }

  /**
   * Met en place le paramètre au format JSON du dialog (écriture côté client, lecture côté serveur).<br/>
   * 
   * @param pProps
   */
  public void setParamProps(Object pProps) {
    fParamProps = pProps;
  }

  /**
   * Stream pour le paramétrage d'un update de records.<br/>
   * 
   * @param pParamStream stream du flux entrant.
   */
  public void setParamStream(InputStream pParamStream) {
    // Only the UpdateRecords action reads this stream, so it must be set before execution. The
    // dialog never closes it.
    fParamStream = pParamStream;
  }

  /**
   * Called by the sender for ListBlobs, after xExecuteDialog has only checked the permission. It
   * runs on the thread's database inside callInLock with the false flag, the same flag the storage
   * check uses, whereas delete and truncate pass true. The writer is left open; the sender closes
   * it.
   */
  public void listBlobs(final Writer pWriter) {
    final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
    vDb.callInLock(new Callable<Void>() {
      public Void call() throws Exception {
        // The manager registered as blobManager must expose an IBlobStMgr storage manager,
        // otherwise the cast fails with ClassCastException.
        IBlobStMgr vBlobMgr = (IBlobStMgr)vDb.getManager("blobManager").getStorageManager();
        vBlobMgr.listBlobPaths(pWriter);
        return null;
      }
    }, false);
  }
  // } Getters & setters

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence; without one, the shared
    // SvcAdminOdbReader instance fills the dialog's parameters.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminOdbReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Same precedence for the result. The default SvcAdminOdbSender turns fMessageException into a
    // status: Info gives 200, Warning gives 503 and any other type gives 500. With no message, it
    // streams the action's output.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminOdbSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return SvcAdminOdbDialog.CDACTION_Browse;
  }

  /**
   * Exécute le dialog (une fonctionnalité en fonction de {@link #getCdAction()}).<br/>
   * Les exceptions sont interceptées et la propriété {@link #getMessageException()} est positionnée en conséquence.<br/>
   * 
   * @return le dialog ou un autre dialog à exécuter.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Every action handled here keeps this dialog as the result; only unknown codes can yield
    // another dialog, through super.xExecuteDialog().
    IDialog vResult = this;
    String vCdAction = getCdAction();
    // Everything inside, including a failed checkPermission, is caught below. The caller therefore
    // always gets a dialog back, and the failure only shows through getMessageException().
    try {
      if(SvcAdminOdbDialog.CDACTION_Browse.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.Browse);
      } else if(SvcAdminOdbDialog.CDACTION_Info.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.Info);
      } else if(SvcAdminOdbDialog.CDACTION_Rebuild.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.Rebuild);

        IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();

        // Options and driver are set before initRebuild, and call() then runs the rebuild on the
        // current thread; its return value is ignored.
        Rebuild vRebuild = new Rebuild();
        vRebuild.setOptions(Options.objectToOptions(getParamProps()));
        vRebuild.setDbDriver(vDbDriver);
        vRebuild.initRebuild();
        vRebuild.call();

      } else if(SvcAdminOdbDialog.CDACTION_CheckRefIntegrity.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.CheckRefIntegrity);

        IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
        CheckDb vCheckProcess = new CheckDb();
        vCheckProcess.setOptions(Options.objectToOptions(getParamProps()));
        vCheckProcess.setDbDriver(vDbDriver);
        vCheckProcess.initCheck();
        vCheckProcess.call();

        // An error message from the check takes priority. Otherwise a non-empty report becomes an
        // Info message if the result is ok, or a Warning if it is not. An empty report without
        // error leaves fMessageException null, so the sender answers with an empty 200.
        if(vCheckProcess.getErrorMsg() != null)
          fMessageException = vCheckProcess.getErrorMsg();
        else if(vCheckProcess.getReport().length()>0) {
          fMessageException = new LogMsg("Check referential integrity report", vCheckProcess.getResult() == CheckDb.ECheckResult.ok ? ILogMsg.LogType.Info : ILogMsg.LogType.Warning);
          fMessageException.setDetails(vCheckProcess.getReport().toString());
        }
      } else if(SvcAdminOdbDialog.CDACTION_CheckAuto.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.CheckAuto);

        IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
        // The measured time covers option parsing, initCheck and the whole check run, not just the
        // scan.
        long vTs = System.currentTimeMillis();
        CheckDb vCheckProcess = new CheckDb();
        vCheckProcess.setOptions(Options.objectToOptions(getParamProps()));
        vCheckProcess.setDbDriver(vDbDriver);
        vCheckProcess.initCheck();
        vCheckProcess.call();
        vTs = System.currentTimeMillis() - vTs;

        // A non-ok result writes the report to the file given by getCheckAutoFile, and a null file
        // skips the write. A result with warnings only, taking 1200 ms, gives "Check db auto with
        // warnings in 1200ms. See file: ..." and the sender answers 503. With an error message the
        // type is Error, chained to the check's message, and the answer is 500.
        if(vCheckProcess.getResult() != CheckDb.ECheckResult.ok) {
          File vFile = ((SvcAdminOdb)getService()).getCheckAutoFile(this);
          if(vFile != null) {
            // FileOutputStream overwrites any existing file, and OutputStreamWriter without a
            // charset uses the platform default encoding. The finally block closes the writer even
            // if the write fails.
            Writer vW = new OutputStreamWriter(new FileOutputStream(vFile));
            try {
              vW.write(vCheckProcess.getReport().toString());
              vW.flush();
            } finally {
              vW.close();
            }
          }
          if(vCheckProcess.getErrorMsg() != null) {
            fMessageException = new LogMsg("Check db auto with errors in " + vTs + "ms." + (vFile != null ? " See file: " + vFile : ""), ILogMsg.LogType.Error);
            fMessageException.setParentMsg(vCheckProcess.getErrorMsg());
          } else
            fMessageException = new LogMsg("Check db auto with warnings in " + vTs + "ms." + (vFile != null ? " See file: " + vFile : ""), ILogMsg.LogType.Warning);
        } else
          fMessageException = new LogMsg("Check db auto ok in " + vTs + "ms.", ILogMsg.LogType.Info);
      } else if(SvcAdminOdbDialog.CDACTION_CheckStorage.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.CheckStorage);

        IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
        // checkStorage appends its findings to this buffer while holding the storage lock. The
        // result is always an Info message, so the sender answers 200 whatever the report says.
        final Appendable vBuff = new StringBuilder();
        final IStorage vStorage = vDbDriver.getStorage();
        vStorage.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // Parameters are converted inside the callable, so they are read when the lock is
            // held, not before.
            vStorage.checkStorage(vBuff, Options.objectToOptions(getParamProps()));
            return null;
          }
        }, false);

        fMessageException = new LogMsg("Check storage report", ILogMsg.LogType.Info);
        fMessageException.setDetails(vBuff.toString());
      } else if(SvcAdminOdbDialog.CDACTION_BackupDb.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.BackupDb);
        ((SvcAdminOdb)fService).startBackup(null);
      } else if(SvcAdminOdbDialog.CDACTION_EndBackup.equals(vCdAction)) {
        // Ending a backup is guarded by the same BackupDb permission as starting one.
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.BackupDb);
        ((SvcAdminOdb)fService).endBackup(null);
      } else if(SvcAdminOdbDialog.CDACTION_DeleteRecords.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.DeleteRecords);

        // deleteRecords walks fParamProps recursively, and the whole walk runs under a single
        // database lock taken with the true flag.
        final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            deleteRecords(fParamProps);
            return null;
          }
        }, true);

      } else if(SvcAdminOdbDialog.CDACTION_TruncateRecords.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.TruncateRecords);
        // Same locking as DeleteRecords, but each record is removed through the storage layer by
        // truncateRecords.
        final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            truncateRecords(fParamProps);
            return null;
          }
        }, true);
      } else if(SvcAdminOdbDialog.CDACTION_UpdateRecords.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.UpdateRecords);

        // The import reads the XML from fParamStream directly, without taking the database lock
        // that delete and truncate use.
        final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
        XmlImportHelper vImporter = new XmlImportHelper();
        vImporter.updateFromXml(fParamStream, vDb);
      } else if(SvcAdminOdbDialog.CDACTION_SynchFiles.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.SynchFiles);

        final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
        // Asks the storage of the thread's database to synchronise its files.
        vDb.getStorage().synch();
      } else if(SvcAdminOdbDialog.CDACTION_CompressDb.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.CompressDb);
        // The thread-local database is closed before compression. The finally block reopens it
        // even if compressDb throws, and that exception still reaches the catch below.
        final IDbDriver vDriver = ((SvcAdminOdb)fService).getDbDriver();
        try {
          LogMgr.publishTrace("Start CompressDb...");
          long vT = System.currentTimeMillis();
          // La base du thread local est fermée pendant la compression puis rouverte.
          vDriver.closeThreadLocalDatabase();
          DbCompress vDbCompress = new DbCompress().setDbDriver(vDriver);
          vDbCompress.compressDb();
          LogMgr.publishTrace("CompressDb done in " + (System.currentTimeMillis() - vT) + "ms");
        } finally {
          vDriver.openThreadLocalDatabase();
        }
        // Après Compress, on signale l'événement à l'univers puis on recharge l'utilisateur courant à partir de son account.
        String vAccount = ThreadUser.getUser().getAccount();
        // The universe is notified only after the database has been reopened. The current user is
        // then reloaded by account and put back into ThreadUser, so the thread does not keep the
        // user object loaded before compression.
        getUniverse().dispatchUniverseEvent("odb.compress", this);
        IUser vNewUser = getUniverse().getUserMgr().getUser(vAccount);
        ThreadUser.setUser(vNewUser);
      } else if(SvcAdminOdbDialog.CDACTION_ListBlobs.equals(vCdAction)) {
        // Execution stops at the permission check; the blob listing itself is written by the
        // sender through listBlobs.
        if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcAdminOdb_Perms.ListBlobs);
      } else {
        // Une autre action
        vResult = super.xExecuteDialog();
      }
    } catch(Exception e) {
      // The exception becomes the dialog's message, whose type decides the sender's HTTP status,
      // and it is also published to the admin log. vResult is still returned, so the sender runs.
      fMessageException = LogMgr.getMessage(e);
      // On le remonte également dans le log de l'admin.
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  // Browse

  /**
   * Exécute une requête de Browse.<br/>
   * <ul>
   * <li>Un record est sérialisé en tant que tel</li>
   * <li><code>{cluster: 'nomCluster', offset: '5', limit: '10', filter: 'chaine code java'}</code> export un cluster</li>
   * <li><code>{useBlobs: ['chemin','chemin2'], filter: 'chaine code java'}</code> exporte les records ayant des blobs identifié par les chemins donnés
   * </ul>
   * 
   * @param pOut le flux pour le résultat.
   * @throws Exception en erreur.
   */
  public void executeBrowse(OutputStream pOut) throws Exception {
    // Invalid XML characters are serialised as errors rather than aborting the export. The request
    // parameters are serialised to CDM text and added as the request attribute just before the
    // export root element is started.
    XmlExportHelper vExport = new XmlExportHelper(pOut, new OutputFormat("xml", null, false).setOnInvalidChar(OutputFormat.EOnInvalidChar.serializeError));
    StringBuilder vBuf = new StringBuilder(32);
    CdmSerializer.serializeCdmObject(fParamProps, vBuf);
    vExport.addAttribute("request", vBuf.toString());
    vExport.startElement("export");

    // exportData writes each requested record, cluster or blob match inside the export element.
    // The output stream stays open here and is closed by the sender.
    exportData(fParamProps, vExport);

    vExport.endElement("export");
  }

  // Info

  /**
   * Exécute une requête d'information sur la base.<br/>
   * 
   * @param pAppendable le canal de la sortie.
   * @throws IOException en erreur.
   */
  public void buidInfos(Appendable pAppendable) throws IOException {
    // Each cluster yields one line, for example "- name (3) : 120" for cluster id 3 holding 120
    // records.
    IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
    pAppendable.append("Clusters : name (id) : count\n");
    for(String vCluster : vDb.getClusterNames()) {
      pAppendable.append("- ").append(vCluster).append(" (").append(Integer.toString(vDb.getClusterIdByName(vCluster))).append(") : ").append(Long.toString(vDb.countClusterElements(vCluster)))
          .append("\n");
    }
    pAppendable.append("\nConfiguration:\n");
    String vLastSection = "";
    // Configuration keys are grouped by the text before their first dot, so storage.x falls under
    // a "- STORAGE" header. A header is written whenever the prefix differs from the previous
    // entry's, so grouping follows the enum order. Each key is expected to contain a dot;
    // otherwise substring(0, -1) throws.
    for(OGlobalConfiguration vConf : OGlobalConfiguration.values()) {
      String vSection = vConf.getKey().substring(0, vConf.getKey().indexOf('.'));
      if(!vLastSection.equals(vSection)) {
        pAppendable.append("- ").append(vSection.toUpperCase()).append('\n');
        vLastSection = vSection;
      }
      pAppendable.append("  + ").append(vConf.getKey()).append(" = ");
      Object vVal = vConf.getValue();
      // A null setting is printed as the text null.
      pAppendable.append(vVal != null ? vVal.toString() : "null");
      pAppendable.append('\n');
    }
  }

  // Helpers {

  /**
   * Effacement d'un ou plusieurs records (voir {@link #xExecuteDialog()}).
   * 
   * @param pParamProps L'objet CDM qui contient les paramètres enregistrés.
   */
  protected void deleteRecords(Object pParamProps) {
    // A null parameter does nothing. A String is resolved as a record reference and deleted, a
    // Collection is walked recursively, and any other type such as a Map is ignored. When a later
    // reference is missing, the ScException comes after earlier records have already been passed
    // to delete.
    if(pParamProps == null) {
      return;
    }
    IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    if(pParamProps instanceof String) {
      ORecordInternal<?> vRec = getRecordByRef((String)pParamProps, vDb);
      if(vRec == null) {
        throw new ScException("Record not found : " + pParamProps);
      } else {
        // Deletion goes through the database API, unlike truncateRecords, which goes to the
        // storage directly.
        vDb.delete(vRec);
      }
    } else if(pParamProps instanceof Collection) {
      for(Object vSubProps : (Collection<?>)pParamProps) {
        deleteRecords(vSubProps);
      }
    }
  }

  /**
   * Tronque un ou plusieurs records (voir {@link #xExecuteDialog()}).<br/>
   * 
   * @param pParamProps L'objet CDM qui contient les paramètres enregistrés.
   */
  protected void truncateRecords(Object pParamProps) {
    // Accepts the same parameter shapes as deleteRecords, with the same null, missing-record and
    // ignored-type behaviour.
    if(pParamProps == null) {
      return;
    }
    IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();

    if(pParamProps instanceof String) {
      ORecordInternal<?> vRec = getRecordByRef((String)pParamProps, vDb);
      if(vRec == null) {
        throw new ScException("Record not found : " + pParamProps);
      } else {
        // Calls the storage-level deleteRecord with the record's current identity and version,
        // bypassing the database-level delete.
        vDb.getStorage().deleteRecord((ORecordId)vRec.getIdentity(), vRec.getVersion(), 0, null);
      }
    } else if(pParamProps instanceof Collection) {
      for(Object vSubProps : (Collection<?>)pParamProps) {
        truncateRecords(vSubProps);
      }
    }
  }

  // }

  // Helpers {

  /**
   * @param pRefRecord la ref à analyser.
   * @param pDb record
   * @return le record ou null.
   */
  protected ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) {
    // Resolution is delegated to the service's db driver; callers treat a null return as "not
    // found".
    return ((SvcAdminOdb)fService).getSvcDbDriver().getRecordByRef(pRefRecord, pDb);
  }

  /**
   * Export les records nécessaires (voir {@link #executeBrowse(OutputStream)}).
   * 
   * @param pParamProps L'objet CDM qui contient les paramètres enregistrés.
   * @param pExport L'export à utiliser.
   */
  protected void exportData(Object pParamProps, XmlExportHelper pExport) {
    // The database is fetched before the null check, so even a null parameter touches the
    // thread-local database.
    IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();

    if(pParamProps == null) {
      return;
    }

    // A reference that resolves to an IRecordStruct gets the structured export, and any other
    // record the raw export. An unknown reference still emits a null-record entry, so every
    // requested reference appears in the output.
    if(pParamProps instanceof String) {
      String vRefRecord = (String)pParamProps;
      ORecordInternal<?> vRec = getRecordByRef(vRefRecord, vDb);
      if(vRec != null) {
        if(vRec instanceof IRecordStruct) {
          pExport.exportRecordStruct((IRecordStruct)vRec);
        } else {
          pExport.exportRecord(vRec);
        }
      } else {
        pExport.exportNullRecord(vRefRecord);
      }
    } else if(pParamProps instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> vRequest = (Map<String, Object>)pParamProps;
      // When a Map holds both keys, cluster wins over useBlobs. A Map with neither key exports
      // nothing, and Collections recurse, so nested lists are allowed.
      if(vRequest.containsKey("cluster")) {
        exportCluster(vRequest, pExport, vDb);
      } else if(vRequest.containsKey("useBlobs")) {
        exportUseBlobs(vRequest, pExport, vDb);
      }
    } else if(pParamProps instanceof Collection) {
      for(Object vSubProps : (Collection<?>)pParamProps) {
        exportData(vSubProps, pExport);
      }
    }
  }

  /**
   * Export les records d'un cluster.<br/>
   * <code>{cluster: 'nomCluster', offset: '5', limit: '10', filter: 'chaine code java'}</code>
   * 
   * @param pRequest La requête
   * @param pExport L'export à utiliser.
   * @param pDb La base sur laquelle opérer dans un accès multisession.
   */
  protected void exportCluster(Map<String, Object> pRequest, XmlExportHelper pExport, IDatabase pDb) {
    // Offset and limit must be strings, so JSON numbers would fail the cast. They default to 0 and
    // -1 when absent. For example {cluster:'c', offset:'5', limit:'10'} passes 5 and 10, and
    // non-numeric text throws NumberFormatException.
    String vCluster = (String)pRequest.get("cluster");

    String vOffset = (String)pRequest.get("offset");
    int vOffs = vOffset != null ? Integer.parseInt(vOffset) : 0;
    String vLimit = (String)pRequest.get("limit");
    int vLim = vLimit != null ? Integer.parseInt(vLimit) : -1;
    IRecordFilter vF = null;
    String vFilter = (String)pRequest.get("filter");
    if(vFilter != null) {
      try {
        // The filter text is BeanShell source evaluated in a fresh interpreter, and getInterface
        // exposes its methods as an IRecordFilter. Any evaluation error is rethrown unchecked
        // through TunneledException.
        Interpreter vInterpreter = new Interpreter();
        vInterpreter.eval(vFilter);
        vF = (IRecordFilter)vInterpreter.getInterface(IRecordFilter.class);
      } catch(Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    // The filterless overload is used when no filter text was given.
    if(vF != null)
      pExport.exportCluster(pDb, vCluster, vF, vOffs, vLim);
    else
      pExport.exportCluster(pDb, vCluster, vOffs, vLim);
  }

  /**
   * <code>{useBlobs: ['chemin','chemin2'], filter: 'chaine code java'}</code>
   * 
   * @param pRequest La requête
   * @param pExport L'export à utiliser.
   * @param pDb La base sur laquelle opérer dans un accès multisession.
   */
  protected void exportUseBlobs(Map<String, Object> pRequest, final XmlExportHelper pExport, IDatabase pDb) {
    // The useBlobs key must be present. A List is used as is, with its elements expected to be
    // path strings compared by equals, and any other value becomes a one-element list of its
    // toString().
    Object vBlobs = pRequest.get("useBlobs");
    final List<String> vBlobPaths;
    if(vBlobs instanceof List)
      vBlobPaths = (List<String>)vBlobs;
    else
      vBlobPaths = Collections.singletonList(vBlobs.toString());

    // The filter is built exactly as in exportCluster and is applied to each record before its
    // values are visited.
    IRecordFilter vF = null;
    String vFilter = (String)pRequest.get("filter");
    if(vFilter != null) {
      try {
        Interpreter vInterpreter = new Interpreter();
        vInterpreter.eval(vFilter);
        vF = (IRecordFilter)vInterpreter.getInterface(IRecordFilter.class);
      } catch(Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    // Values are visited one by one. At the first BLOB whose path is requested, the owning main
    // record is exported and the visit stops, so a record holding several matching blobs is
    // exported only once.
    IValueVisitor vVisitor = new IValueVisitor() {
      @Override
      public Result visitValue(IValue<?> pValue) {
        if(pValue.getStruct() == TypesBase.BLOB) {
          ValueBlob vB = (ValueBlob)pValue;
          String vPath = vB.getPath();
          if(vBlobPaths.contains(vPath)) {
            pExport.exportRecordStruct(vB.getMainRecord());
            return Result.stopVisiting;
          }
        }
        return Result.gotoNext;
      }
    };

    // Only clusters whose names match the rebuild's default cluster pattern are scanned, and every
    // record in them is browsed. Records that are not IRecordStruct, or that the filter rejects,
    // are skipped.
    for(String vCluster : pDb.getClusterNames()) {
      if(!Rebuild.CLUSTER_PATTERN_DEFAULT.matcher(vCluster).matches()) continue;

      for(@SuppressWarnings("rawtypes")
      ORecordInternal vRec : pDb.browseCluster(vCluster)) {
        if(!(vRec instanceof IRecordStruct)) continue;
        if(vF != null && !vF.acceptRecord(vRec)) continue;
        ((IRecordStruct.IRecordStructInternal)vRec).accept(vVisitor);
      }
    }
  }

  // }

  public ILogMsg getMessageException() {
    // The sender reads this value: null means the action's output is streamed, Info gives 200,
    // Warning gives 503 and any other type gives 500.
    return fMessageException;
  }
}
