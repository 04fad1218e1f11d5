package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.utils.PersistentSequencer;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The backup service implements the backup and restoring of all the node services registered in this backup service.
 * Each node svc should implement the {@link IBackupNode} interface to declare its specific backup behavior.
 * 
 * After starting, the backup or restore process is done asynchronously by a thread of the thread provider.
 * Only one backup or restore session can be active at a time. Once a new backup or restore session is started, 
 * the previous one remains reachable as the 'last' session and can still be checked to track the process.
 */
public class SvcBackup extends SvcBase{
  // Current implementation => basic backups on local or shared filesystem

  /**The name of the backup file inside a backup folder.*/
  public static String sBackupInfoFileName = "backupInfo.json";
  
  /**Name given to the backup info file of a backup being deleted.*/
  public static String sDeletingBackupInfoFileName = "backupInfo~deleting.json";
  
  /**The name of the backup file inside a restore folder.*/
  public static String sRestoreInfoFileName = "restoreInfo.json";
  
  /**Formatter used to create backupIds from simple long*/
  protected static final Formatter sIdFormatter = new Formatter(new StringBuilder(16), Locale.US);

  /**The root folder that contains all backups. Each root backup folder is named by its backupId and contains all the node backups.*/
  protected Path fBackupReposPath;
  /**Formatter pattern used to create backupId (the backup folder name) from the timestamp (arg 1) and the optional sequence value (arg 2)*/
  protected String fBackupIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";
  
  /**The root folder that contains all restores. Each root restore folder is named by its restoreId and contains all the node restores.*/
  protected Path fRestoreReposPath;
  /**Formatter pattern used to create restoreId (the restore folder name) from the timestamp (arg 1)*/
  protected String fRestoreIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";
  
  /**A sequencer used to generate backupIds (i.e. incrementing number file, to generate a unique id by folder)*/
  protected PersistentSequencer fSequencer;
  
  /**The timeout in milliseconds to get the lock on the current session (see {@link #fCurrentSession}).*/
  protected int fTimeoutForLockInMs= 30000;
  
  /**The list of node backup services svcCode, registered/declared in this backup service*/
  protected List<String> fSvcCdNodes = new ArrayList<>();
  /**Resolved list of {@link IBackupNode} services (based on the {@link #fSvcCdNodes} declarations)*/
  protected IBackupNode[] fNodes;
  
  /**The default properties to propagate during backup and restore processes*/
  protected Map<String, String> fDefaultProps; 
 
  /**Holds the current backup or restore session if any. Only one such session is active at a time: a new session
   * is only started if this reference is empty, and the reference is passed to the session.
   */
  protected final AtomicReference<SessionAbstract> fCurrentSession = new AtomicReference<SessionAbstract>();
  /**The last backup session (only one object strong reference) from the last startBackup*/
  protected SessionBackup fLastBackup;
  /**The last restore session (only one object strong reference) from the last startRestore*/
  protected SessionRestore fLastRestore;
  /**The last delete backup session, a strong ref is kept on the last one only*/
  protected SessionDeleteBackup fLastDeleteBackup;

  
  /**Get {@link #fTimeoutForLockInMs}. See {@link #fTimeoutForLockInMs} for more details.*/
  public int getTimeoutForLockInMs() {
    return fTimeoutForLockInMs;
  }
  
  /**Starts an add backup session and processes the backup (done asynchronously by a thread. See {@link #fCurrentSession}), or returns null if there is an ongoing session
   * 
   * @return null if there is an ongoing session, else the backupInfo of the created session, which IS NOT done yet (needs polling on it). 
   * 
   * @see #fCurrentSession
   */
  public IBackupInfo startBackup(String pBackupId, Map<String,Object> pOptions) {
    // Check if there is no ongoing session
    if(fCurrentSession.get() != null) return null;
    // Creates the backup folder and instanciate the session that is not ready yet to be put in current else other check may fail because not fully init
    Path vBackupPath;
    // A caller-given id is checked by getBackupPath and its folder created here; a generated id
    // gets its folder from createBackupId, so both branches leave an existing empty folder behind
    // before the session is built.
    String vId;
    if(pBackupId != null) {
      vId = pBackupId;
      vBackupPath = getBackupPath(vId);
      // The exists check and createDirectory are not atomic; createDirectory still fails if
      // another caller creates the same folder in between, which surfaces as the wrapped error
      // below.
      if(Files.exists(vBackupPath)) throw LogMgr.newException("The backup '%s' already exist.",pBackupId);
      try {
        Files.createDirectory(vBackupPath);
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Backup creation root folder failed : "+vBackupPath);
      }
    } else {
      vId = createBackupId();
      vBackupPath = getBackupPath(vId);
    }
    // The session is fully built before being offered to fCurrentSession, so a concurrent reader
    // never sees a half-initialised current session.
    SessionBackup vSession= new SessionBackup(this, fCurrentSession, fNodes, vId, vBackupPath, fDefaultProps, pOptions);
    // If no session active, then the current session holder is compare set to this
    if(!fCurrentSession.compareAndSet(null, vSession)){
      // Another session started meanwhile, drop the backup folder
      try {
        // Only the freshly created, still empty folder is removed; a failure here is logged and
        // the caller still gets null.
        Files.delete(vBackupPath);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    // Starts the backup asynchronously
    try {
      // fLastBackup is set before execute so polling through getLastBackup can find the session as
      // soon as it runs.
      fLastBackup = vSession;
      LangUtils.getThreadProvider().execute(vSession);
      return vSession;
    }catch(Throwable e) {
      // If the thread provider refuses the task, the current slot is released so later sessions
      // are not blocked forever; the created folder and fLastBackup stay as they are.
      fCurrentSession.set(null);
      throw e;
    }
  }
  
  /**Starts a restore session and processes the restoration (done asynchronously by a thread. See {@link #fCurrentSession}), or returns null if there is an ongoing session
   * 
   * @return null if there is an ongoing session, else the restoreInfo of the created session, which IS NOT done yet (needs polling on it). 
   * 
   * @see #fCurrentSession
   */
  public IRestoreInfo startRestore(String pBackupId, boolean pWithCatchUp, Map<String,Object> pOptions) {
    // Check if there is no ongoing session
    if(fCurrentSession.get() != null) return null;
    // Creates the restore path and instanciate the session that is not ready yet to be put in current else other check may fail cause not fully init
    Path vBackupPath = getBackupPath(pBackupId);
    // createRestoreId already creates the restore folder, so it exists even if the compareAndSet
    // below loses.
    String vRestoreId = createRestoreId();
    Path vRestorePath = getRestorePath(vRestoreId);
    SessionRestore vSession = new SessionRestore(this, fCurrentSession, fNodes, pBackupId, vBackupPath);
    // Restore-specific state is set before publishing, for the same reason as in startBackup.
    vSession.initRestoreSession(fDefaultProps, pOptions, vRestoreId, vRestorePath, pWithCatchUp);
    // If no session active, then the current session holder is compare set to this
    if(!fCurrentSession.compareAndSet(null, vSession)){
      // Another session started meanwhile, drop the restore folder
      try {
        Files.delete(vRestorePath);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    // Starts the restore asynchronously
    try {
      fLastRestore = vSession;
      LangUtils.getThreadProvider().execute(vSession);
      return vSession;
    }catch(Throwable e) {
      // Releases the slot when execute throws, so a refused task does not lock the service.
      fCurrentSession.set(null);
      throw e;
    }
  }
  
  
  /**Asynchronously deletes the given backup.*/
  public IDeleteBackupInfo deleteBackup(String pBackupId, Map<String,Object> pOptions) {
    // Dropping fLastBackup when it is the backup being deleted makes getBackups and GetBackupInfo
    // stop returning the in-memory session for it.
    if(fLastBackup != null) {
      if(fLastBackup.fBackupId.equals(pBackupId)) {
        fLastBackup= null;
      }
    }
    Path vBackupPath = getBackupPath(pBackupId);
    // The current session, possibly null, is handed over; this method itself never waits for or
    // claims fCurrentSession.
    SessionDeleteBackup vSession = new SessionDeleteBackup(this, fNodes, pBackupId, vBackupPath, fDefaultProps, pOptions, fCurrentSession.get());
    fLastDeleteBackup = vSession;
    LangUtils.getThreadProvider().execute(vSession);
    return vSession;
  }
  
  /**
   * @return The last backup created by this service (one object strong reference)
   */
  public SessionBackup getLastBackup() {
    return fLastBackup;
  }
  
  /**
   * @return The last restore created by this service (one object strong reference)
   */
  public SessionRestore getLastRestore() {
    return fLastRestore;
  }
  
  /**
   * @return The last delete backup created by this service (one object strong reference)
   */
  public SessionDeleteBackup getLastDeleteBackup() {
    return fLastDeleteBackup;
  }
  
  /**Simple path validation, for security reasons*/
  protected Path getBackupPath(String pBackupId) {
    // Rejects ids that could leave fBackupReposPath or name a special entry: empty, leading '~',
    // any path separator, any "..", or ".". For example "a/b" and "x..y" are both refused.
    if(pBackupId.length() ==0 || pBackupId.charAt(0)=='~' || pBackupId.indexOf('/') >= 0 || pBackupId.indexOf('\\') >= 0 || 
        pBackupId.indexOf("..") >= 0 || pBackupId.equals(".")) {
      throw new ScSecurityError("BackupId not allowed : "+pBackupId);
    }
    return fBackupReposPath.resolve(pBackupId);
  }
  
  /**Gets a stored {@link IBackupInfo}, or returns null if:
   * <ul><li>the 'backupInfo.json' does not exist,</li>
   * <li>the folder does not exist,</li>
   * <li>the path is not a folder.</li></ul>
   */
  protected IBackupInfo getBackup(String pBackupId) {
    return getBackup(getBackupPath(pBackupId));
  }
  
  /**Gets a stored {@link IBackupInfo}, or returns null if:
   * <ul><li>the 'backupInfo.json' does not exist,</li>
   * <li>the folder does not exist,</li>
   * <li>the path is not a folder.</li></ul>
   */
  protected IBackupInfo getBackup(Path pBackupPath) {
    // Missing folder, non-folder path and missing info file all give null; only an unreadable or
    // unparsable info file throws.
    if(Files.isDirectory(pBackupPath)) {
      Path vInfoPath = pBackupPath.resolve(sBackupInfoFileName);
      if(Files.exists(vInfoPath)) {
        try {
          return new BackupInfoStored(new String(Files.readAllBytes(vInfoPath), StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e,"Parsing backup info failed : "+vInfoPath+". Clean up this backup manually.");
        }
      }
    }
    return null;
  }
  
  /**List all the already stored {@link IBackupInfo} contained into the backups repositories folders*/
  public List<IBackupInfo> getBackups(){
    List<IBackupInfo> vResult = new ArrayList<>();
    SessionBackup vLast = getLastBackup();
    try(DirectoryStream<Path> vStream = Files.newDirectoryStream(fBackupReposPath)){
      for (Path vPath : vStream) {
        // The in-memory last session is preferred over the stored file so a running backup reports
        // live status.
        boolean vIsLast = vLast != null && vPath.getFileName().toString().equals(vLast.getBackupId());
        if(vIsLast) vResult.add(vLast);
        else {
          try {
            IBackupInfo vInfo = getBackup(vPath);
            if(vInfo != null) {
              vResult.add(vInfo);  
            }            
          } catch (Exception e) {
            // One broken backup is logged and skipped so the listing still returns the others.
            LogMgr.publishException(e);
          }
        }
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    // Sort the list by decreasing creation
    Collections.sort(vResult, new Comparator<IBackupInfo>() {
      @Override
      public int compare(IBackupInfo o1, IBackupInfo o2) {
        // Newest first: a larger getStarted() sorts earlier, e.g. 200 before 100. Explicit
        // comparisons avoid overflow from subtracting longs.
        return (o1.getStarted() < o2.getStarted()) ? 1 : (o1.getStarted() == o2.getStarted()) ? 0 : -1; 
      }});
    // Send the result
    return vResult;
  }
  
  /**Simple path validation, for security reasons*/
  protected Path getRestorePath(String pRestoreId) {
    // Lighter than getBackupPath: restore ids come from createRestoreId, and only separators and
    // ".." are refused here.
    if(pRestoreId.indexOf('/') >= 0 || pRestoreId.indexOf('\\') >= 0 || pRestoreId.indexOf("..") >= 0) {
      throw new ScSecurityError("RestoreId not allowed : "+pRestoreId);
    }
    return fRestoreReposPath.resolve(pRestoreId);
  }
  
  /**
   * Generate BackupId and create its backup folder
   * 
   * @return the new BackupId
   * 
   */
  protected synchronized String createBackupId() {
    // sIdFormatter is a shared static buffer, so both id factories are synchronized and reset its
    // length before each format.
    try {
      ((StringBuilder)sIdFormatter.out()).setLength(0);
      if (fSequencer != null) {
        // The sequence value alone is trusted to be unique; an existing folder is not retried but
        // reported as a failure.
        String vNewId = sIdFormatter.format(fBackupIdFactory, System.currentTimeMillis(), fSequencer.newValue()).out().toString();
        Path vBackupPath = getBackupPath(vNewId);
        try {
          Files.createDirectory(vBackupPath);
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Backup creation root folder failed : "+vBackupPath);
        }
        return vNewId;
      } else {
        long vNow = System.currentTimeMillis();
        // Without a sequencer the timestamp is bumped by one millisecond until createDirectory
        // succeeds, so two ids made in the same millisecond become e.g. "..._123000" and
        // "..._123001" with the default pattern. The atomic createDirectory is what makes the id
        // unique.
        while(true) {
          ((StringBuilder)sIdFormatter.out()).setLength(0);
          // Only the timestamp is passed, so a template that refers to arg 2 can only be used
          // together with a sequencer.
          String vNewId = sIdFormatter.format(fBackupIdFactory, vNow).out().toString();
          Path vBackupPath = getBackupPath(vNewId);
          try {
            Files.createDirectory(vBackupPath);
            return vNewId;
          } catch (FileAlreadyExistsException e) {
            ++vNow;
          } catch (Exception e) {
            throw LogMgr.wrapMessage(e, "Backup creation root folder failed : "+vBackupPath);
          }
        }
      }
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e,"Build new archive Id failed");
    }
  }
  
  protected synchronized String createRestoreId() {
    try {
      ((StringBuilder)sIdFormatter.out()).setLength(0);
      long vNow = System.currentTimeMillis();
      while(true) {
        ((StringBuilder)sIdFormatter.out()).setLength(0);
        // Same millisecond-bump loop as createBackupId, using the restore pattern.
        String vNewId = sIdFormatter.format(fRestoreIdFactory, vNow).out().toString();
        Path vRestorePath = getRestorePath(vNewId);
        try {
          Files.createDirectory(vRestorePath);
          return vNewId;
        } catch (FileAlreadyExistsException e) {
          ++vNow;
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Restore creation root folder failed : "+vRestorePath);
        }
      }
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e,"Build new archive Id failed");
    }
  }


  @Override
  public ISvcDialog newDialog() {
    return new SvcBackupDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // An empty node list is a configuration error, not an empty backup.
    if(fSvcCdNodes.size()==0) throw new ScException("No backup nodes defined in svc "+this.getSvcCode());
    fNodes = new IBackupNode[fSvcCdNodes.size()];
    for (int i=0; i < fNodes.length; i++){
      IService vSvc = getUniverse().getService(fSvcCdNodes.get(i));
      if(vSvc == null) throw new ScException("Svc '"+fSvcCdNodes.get(i)+"' not found but referenced as backupNode in svc : "+this.getSvcCode());
      if(vSvc instanceof IBackupNode){
        fNodes[i] = (IBackupNode)vSvc;
      } else if(vSvc instanceof IAdaptable) {
        // Services that are not IBackupNode themselves may still provide one through adaptation; a
        // null adapter is rejected below.
        fNodes[i] = (IBackupNode)((IAdaptable)vSvc).getAdapted(IBackupNode.class);
      }
      if(fNodes[i] == null) throw new ScException("Svc '"+vSvc.getSvcCode()+"' found but does not implement IBackupNode in svc : "+this.getSvcCode());
    }
  }
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
    try {
      // Both repository roots are created at start so the id factories can later use plain
      // createDirectory.
      Files.createDirectories(fBackupReposPath);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backups folder root failed : "+fBackupReposPath);
    }
    try {
      Files.createDirectories(fRestoreReposPath);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init restore folder root failed : "+fRestoreReposPath);
    }
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    if (fSequencer != null) {
      // The sequencer is closed only after the base stop.
      fSequencer.closeSeq();
    }
  }
  
  /**Declares a backup node by its svcCode
   * 
   * <ul><li><u>param code</u> : svcCode of this node</li></ul>
   */
  public void addNodeSvcCode(String pSvcCode){
    fSvcCdNodes.add(pSvcCode);
  }
  
  /**Declares a default prop (default for backup and restorations)
   * 
   * <ul><li><u>param key</u> : prop key</li>
   *  <li><u>param value</u> : prop value</li></ul>
   */
  public void addDefaultProp(String pKey, String pValue) {
    if(fDefaultProps == null) fDefaultProps = new HashMap<String, String>();
    fDefaultProps.put(pKey, pValue);
  }
  
  /**Config: {@link #fTimeoutForLockInMs}.*/
  public void setTimeoutForLockInMs(int pTimeoutForLockInMs) {
    fTimeoutForLockInMs = pTimeoutForLockInMs;
  }

  /**Config the root backup repos folder.
   * 
   * Should not be null, else init of service will fail
   * 
   * @param pSnaphotReposPath the root snapshot repos folder
   */
  public void setBackupReposPath(Path pSnaphotReposPath) {
    fBackupReposPath = pSnaphotReposPath;
  }

  /**Config the backup id factory and optional sequence path file (string formatter pattern and sequencer to use)
   * 
   *  @param pTemplateBackupId the template defining the backupId from the current time in millis (arg 1) and the sequence value (arg 2), e.g. "%1$tY_%2$d"
   *  @param pSequencePath Path to save the sequencer value
   */
  public void setBackupIdFactory(String pTemplateBackupId, String pSequencePath) {
    try {
      if (pSequencePath != null && pSequencePath.length() > 0) {
        // With a sequence file the default id becomes just the sequence number (arg 2); a
        // non-empty template given in the same call overrides it.
        fSequencer = new PersistentSequencer(Paths.get(pSequencePath), 1L, 8);
        fBackupIdFactory = "%2$d";
      } 
      if(pTemplateBackupId != null && pTemplateBackupId.length() > 0) {
        fBackupIdFactory = pTemplateBackupId;
      }
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backupId factory for service '"+getSvcCode()+"' failed with sequencePath : " + pSequencePath);
    }
  }
  
  /**Config the root restore repos folder.
   * 
   * Should not be null, else init of service will fail
   * 
   * @param pRestoreReposPath the root restore repos folder
   */
  public void setRestoreReposPath(Path pRestoreReposPath) {
    fRestoreReposPath = pRestoreReposPath;
  }
  
  /**Config the restore id factory with a string formatter pattern that generates the restoreId from the current time in millis (arg 1).
   * Ignored if null or empty.
   * 
   * @param pRestoreIdFactory the template defining restoreId
   */
  public void setRestoreIdFactory(String pRestoreIdFactory) {
    if (pRestoreIdFactory != null && pRestoreIdFactory.length() > 0) fRestoreIdFactory = pRestoreIdFactory;
  }

  
  
}
