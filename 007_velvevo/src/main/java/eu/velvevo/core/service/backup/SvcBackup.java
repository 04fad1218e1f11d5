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
 * Ce service permet d'effectuer des sauvegardes réparties sur un ensemble de noeuds ({@link IBackupNode}).
 * Il permet aussi de restaurer une sauvegarde, avec éventuellement une remise à niveau des transactions,
 * et de supprimer une sauvegarde.<br>
 *
 * Chaque sauvegarde est un sous-dossier du dossier des sauvegardes, nommé par son backupId. Le backupId est généré
 * à partir d'un template sur le timestamp et, si un sequenceur persistant est configuré, sur la valeur du sequenceur.
 * Les restaurations sont nommées de la même façon, à partir du timestamp seul.<br>
 */
public class SvcBackup extends SvcBase {
  /**
   * Info file names looked up inside each backup or restore folder; getBackup lists a backup
   * folder only when sBackupInfoFileName is present in it.
   */
  public static String sBackupInfoFileName = "backupInfo.json";
  public static String sDeletingBackupInfoFileName = "backupInfo~deleting.json";
  public static String sRestoreInfoFileName = "restoreInfo.json";

  /**
   * One formatter shared by every instance. format() appends to its StringBuilder, so each id
   * build first clears the buffer with setLength(0).
   */
  protected static final Formatter sIdFormatter = new Formatter(new StringBuilder(16), Locale.US);

  /**
   * Path du dossier qui contient les sous dossier des sauvegarde. Chaque sauvegarde doit être un nouveau dossier.
   */
  protected Path fBackupReposPath;

  /**
   * Template sur deux variable %1$ du timestamp et %2$ du sequenceur pour le formattage du backupId.
   */
  protected String fBackupIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";

  /**
   * Path du dossier qui contient les sous dossier des restoration. Chaque restore est un dossier.
   */
  protected Path fRestoreReposPath;

  /**
   * Template sur une variable %1$ du timestamp pour le formattage du restoreId.
   */
  protected String fRestoreIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";

  /**
   * Liste des services de backup (implements {@link IBackupNode}).
   */
  protected List<String> fSvcCdNodes = new ArrayList<>();

  /**
   * Resolution des {@link #fSvcCdNodes}.
   */
  protected IBackupNode[] fNodes;

  /**
   * Si non null, ce sequenceur est interoggé pour générer l'id de sauvegarde pour l'unicité de l'id de la sauvegarde.
   */
  protected PersistentSequencer fSequencer;

  /**
   * Timeout en ms pour l'atribution de lock (pour backup et restore).
   */
  protected int fTimeoutForLockInMs = 1000 * 30;

  /**
   * Propriété qui seront ajoutées dans chaque backup.
   */
  protected Map<String, String> fDefaultProps;

  /**
   * Session (backup ou restauration) en cours, null si aucune.
   */
  protected AtomicReference<SessionAbstract> fCurrentSession = new AtomicReference<>();

  /**
   * Last sessions started, kept after they finish so the dialog can still report their state.
   */
  protected SessionBackup fLastBackup;
  protected SessionRestore fLastRestore;
  protected SessionDeleteBackup fLastDeleteBackup;

  @Override
  public ISvcDialog newDialog() {
    return new SvcBackupDialog(this);
  }

  /**
   * @return le timeout actuel pour l'attribution du lock.
   */
  public int getTimeoutForLockInMs() {
    return fTimeoutForLockInMs;
  }

  /**
   * Déclenche la création d'une nouvelle sauvegarde (si la précédente est fini).
   *
   * @param pBackupId
   *          Si null, La methode génère la clef de la sauvegarde avec un facteur (pour la loader ou un config).
   *          Sinon c'est le backupId imposée.
   * @param pOptions
   *          les options à transférer à chaque noeud.
   * @return le contexte de la copie ou null si une est déjà en cours
   */
  public IBackupInfo startBackup(String pBackupId, Map<String, Object> pOptions) {
    // Early exit before any folder is created; the compareAndSet below is what actually takes the
    // lock.
    if (fCurrentSession.get() != null)
      return null;
    String vId;
    Path vBackupPath;
    // un id de backup imposée
    if (pBackupId != null) {
      vId = pBackupId;
      // Crée la racine du dossier de backup.
      vBackupPath = getBackupPath(vId);
      if (Files.exists(vBackupPath))
        throw LogMgr.newException("The backup '%s' already exist.", pBackupId);
      try {
        Files.createDirectory(vBackupPath);
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
      }
    }
    // On génère un backup id
    else {
      vId = createBackupId();
      vBackupPath = getBackupPath(vId);
    }
    SessionBackup vSession = new SessionBackup(this, fCurrentSession, fNodes, vId, vBackupPath, fDefaultProps, pOptions);

    // Check et verrouillage
    if (!fCurrentSession.compareAndSet(null, vSession)) {
      // Une nouvelle session a été crée entre la vérification et l'affectation, donc supprime le dossier.
      try {
        // The folder was created empty by this call, so removing it leaves the repository as it
        // was.
        Files.delete(vBackupPath);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    // La session courante est verrouillée
    try {
      fLastBackup = vSession;
      LangUtils.getThreadProvider().execute(vSession);
    } catch (Throwable e) { // Si une erreur arrive, on remet à null.
      // Releasing the lock here keeps later backups and restores from being refused forever.
      fCurrentSession.set(null);
      throw e;
    }
    return vSession;
  }

  /**
   * Déclenche la création d'une nouvelle restauration (si la précédente est fini).
   *
   * @param pBackupId
   *          Le backupId de la sauvegarde à restaurer, il doit exister.
   * @param pWithCatchUp
   *          si true effectue une remise à niveau des transactions.
   * @param pOptions
   *          les options à transférer à chaque noeud.
   * @return le contexte de la copie ou null si une est déjà en cours
   */
  public IRestoreInfo startRestore(String pBackupId, boolean pWithCatchUp, Map<String, Object> pOptions) {
    if (fCurrentSession.get() != null)
      return null;
    // Path de backup à restore
    Path vBackupPath = getBackupPath(pBackupId);

    // On génère un nom de restoration et crée le dossier
    String vRestoreId = createRestoreId();
    Path vRestorePath = getRestorePath(vRestoreId);

    // The backup path is only validated, not checked for existence. createRestoreId has already
    // created the restore folder, which the compareAndSet failure branch removes.
    SessionRestore vSession = new SessionRestore(this, fCurrentSession, fNodes, pBackupId, vBackupPath);
    vSession.initRestoreSession(fDefaultProps, pOptions, vRestoreId, vRestorePath, pWithCatchUp);

    // Check et verrouillage
    if (!fCurrentSession.compareAndSet(null, vSession)) {
      // Une nouvelle session a été crée entre la vérification et l'affectation, donc supprime le dossier.
      try {
        Files.delete(vRestorePath);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    // La session courante est verrouillée
    try {
      fLastRestore = vSession;
      LangUtils.getThreadProvider().execute(vSession);
    } catch (Throwable e) { // Si une erreur arrive, on remet à null.
      fCurrentSession.set(null);
      throw e;
    }
    return vSession;
  }

  /**
   * Déclenche l'effacement d'une sauvegarde.
   *
   * @param pBackupId
   *          Le backupId de la sauvegarde à effacer.
   * @param pOptions
   *          les options à transférer à chaque noeud.
   * @return le contexte de la suppression (travail en tache de fond).
   */
  public IDeleteBackupInfo deleteBackup(String pBackupId, Map<String, Object> pOptions) {
    // Path de backup à effacer
    Path vBackupPath = getBackupPath(pBackupId);

    // Deletion does not take the session lock. The session in progress, possibly null, is handed
    // to the delete session, and fLastDeleteBackup is replaced even while a previous delete runs.
    SessionDeleteBackup vSession = new SessionDeleteBackup(this, fNodes, pBackupId, vBackupPath, fDefaultProps, pOptions, fCurrentSession.get());

    fLastDeleteBackup = vSession;
    LangUtils.getThreadProvider().execute(vSession);
    return vSession;
  }

  /**
   * @return La dernière copie de sauvegarde déclenchée donc peut être en cours d'execution.
   */
  public SessionBackup getLastBackup() {
    return fLastBackup;
  }

  /**
   * @return La dernière copie de restauration déclenchée donc peut être en cours d'execution.
   */
  public SessionRestore getLastRestore() {
    return fLastRestore;
  }

  /**
   * @return La dernière copie de suppression de backup déclenchée donc peut être en cours d'execution.
   */
  public SessionDeleteBackup getLastDeleteBackup() {
    return fLastDeleteBackup;
  }

  /**
   * Resoud le backupPath avec un tests qu'il n'y a pas d'injection faisant sortir du backupRepos path.
   *
   * @param pBackupId
   *          le backupId de la backup (le savoir faire appelant est de donner une clef unique).
   * @return Le nom du path de la backup (sans test de la presence du dossier).
   */
  protected Path getBackupPath(String pBackupId) {
    // Rejects ids that could leave fBackupReposPath or name it: empty, ".", "..", or any
    // separator. A leading '~' is rejected too, so the dialog alias "~last" never names a real
    // backup. The folder itself is not checked.
    if (pBackupId.length() == 0 || pBackupId.charAt(0) == '~' || pBackupId.indexOf('/') >= 0 || pBackupId.indexOf('\\') >= 0 || pBackupId.indexOf("..") >= 0
        || pBackupId.equals("."))
      throw new ScSecurityError("BackupId not allowed : " + pBackupId);
    return fBackupReposPath.resolve(pBackupId);
  }

  /**
   * Resoud un backupPath et lit les infos de la backup.
   *
   * @param pBackupId
   *          le backupId de la backup (le savoir faire appelant est de donner une clef unique).
   * @return null si le dossier n'existe pas ou s'il est en cours de crreation (pas de fichier info et in progress), sinon l'instance de l'info de la backup.
   */
  protected IBackupInfo getBackup(String pBackupId) {
    return getBackup(getBackupPath(pBackupId));
  }

  /**
   * Place contenant les info de la backup.
   *
   * @param pBackupPath
   *          le backupPath
   * @return null si le dossier n'existe pas ou s'il est en cours de crreation (pas de fichier info et in progress), sinon l'instance de l'info de la backup.
   */
  protected IBackupInfo getBackup(Path pBackupPath) {
    // A folder without an info file, such as one still being created, yields null; an info file
    // that fails to parse throws instead.
    if (Files.isDirectory(pBackupPath)) {
      Path vInfoPath = pBackupPath.resolve(sBackupInfoFileName);
      if (Files.exists(vInfoPath)) {
        try {
          return new BackupInfoStored(new String(Files.readAllBytes(vInfoPath), StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Parsing backup info failed : " + vInfoPath + ". Clean up this backup manually.");
        }
      }
    }
    return null;
  }

  /**
   * @return La liste des backups dont la dernière backup en cours (si elle est du service). Ce ne sont donc pas les dossiers de backup
   *         (des backup peuvent être en cours d'init ou supprimer).
   */
  public List<IBackupInfo> getBackups() {
    List<IBackupInfo> vResult = new ArrayList<>();
    SessionBackup vLast = getLastBackup();
    try (DirectoryStream<Path> vStream = Files.newDirectoryStream(fBackupReposPath)) {
      for (Path vPath : vStream) {
        // Si lastbackup est en cours, la copie n'as pas encore été faite donc on la fournie
        boolean vIsLast = vLast != null && vPath.getFileName().toString().equals(vLast.getBackupId());
        if (vIsLast) { // On ajoute la session de la dernière backup.
          vResult.add(vLast);
        } else {
          // One unreadable backup is logged and skipped so the rest of the list is still returned.
          try {
            IBackupInfo vInfo = getBackup(vPath);
            if (vInfo != null) {
              vResult.add(vInfo);
            }
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    Collections.sort(vResult, new Comparator<IBackupInfo>() {
      @Override
      public int compare(IBackupInfo p1, IBackupInfo p2) {
        // Newest first, by start time. Comparing instead of subtracting avoids long overflow. The
        // dialog's "~last" lookup relies on this order.
        return p1.getStarted() < p2.getStarted() ? 1 : p1.getStarted() == p2.getStarted() ? 0 : -1;
      }
    });
    return vResult;
  }

  /**
   * Resoud le restorePath avec un tests qu'il n'y a pas d'injection faisant sortir du restorepath path.
   *
   * @param pRestoreId
   *          le nom de repertoire du dossier de restauration.
   * @return Le nom du path de la restoration (sans test de la presence du dossier).
   */
  protected Path getRestorePath(String pRestoreId) {
    // Only separators and ".." are rejected here; the ids come from createRestoreId and the
    // restore template.
    if (pRestoreId.indexOf('/') >= 0 || pRestoreId.indexOf('\\') >= 0 || pRestoreId.indexOf("..") >= 0)
      throw new ScSecurityError("RestoreId not allowed : " + pRestoreId);
    return fRestoreReposPath.resolve(pRestoreId);
  }

  /**
   * Méthode construisant un nouveau backupId et créant le dossier associé pour ne pas qu'un mm dossier soit créé deux fois.
   *
   * @return l'id unique en file name de la backup.
   */
  protected synchronized String createBackupId() {
    // Synchronized so two callers on this instance cannot format and claim ids at the same time.
    // Creating the folder is what reserves the id.
    try {
      ((StringBuilder) sIdFormatter.out()).setLength(0);
      // With a sequencer there is a single attempt: an existing folder is wrapped and thrown, with
      // no retry.
      if (fSequencer != null) {
        String vNewId = sIdFormatter.format(fBackupIdFactory, System.currentTimeMillis(), fSequencer.newValue()).out().toString();
        Path vBackupPath = getBackupPath(vNewId);
        try {
          Files.createDirectory(vBackupPath);
          return vNewId;
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
        }
      }
      // En l'absence d'un fSequencer.
      else {
        // Without a sequencer the id comes from the clock. With the default template it reads
        // yyyyMMdd_HHmmssSSS, 18 characters. If that folder exists the next millisecond is tried,
        // so two backups started in the same millisecond get ids one millisecond apart.
        long vNow = System.currentTimeMillis();

        while (true) {
          String vNewId = sIdFormatter.format(fBackupIdFactory, vNow).out().toString();
          Path vBackupPath = getBackupPath(vNewId);
          try {
            Files.createDirectory(vBackupPath);
            return vNewId;
          } catch (FileAlreadyExistsException e) {
            // Le dossier existe déjà : on essaie avec la milliseconde suivante.
            ++vNow;
            ((StringBuilder) sIdFormatter.out()).setLength(0);
          } catch (Exception e) {
            throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
          }
        }
      }
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Build new archive Id failed");
    }
  }

  /**
   * Méthode construisant un nouveau restoreId et créant le dossier associé pour ne pas qu'un mm dossier soit créé deux fois.
   *
   * @return l'id unique en file name de la restauration.
   */
  protected synchronized String createRestoreId() {
    try {
      ((StringBuilder) sIdFormatter.out()).setLength(0);
      // Same claiming loop as createBackupId, but with no sequencer: the restore id always comes
      // from the clock.
      long vNow = System.currentTimeMillis();

      // Boucle infini jusqu'a ce qu'un nom de fichier libre soit trouvé.
      while (true) {
        String vNewId = sIdFormatter.format(fRestoreIdFactory, vNow).out().toString();
        Path vRestorePath = getRestorePath(vNewId);
        try {
          Files.createDirectory(vRestorePath);
          return vNewId;
        } catch (FileAlreadyExistsException e) {
          // Le dossier existe déjà : on essaie avec la milliseconde suivante.
          ++vNow;
          ((StringBuilder) sIdFormatter.out()).setLength(0);
        } catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Restore creation root folder failed : " + vRestorePath);
        }
      }
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Build new archive Id failed");
    }
  }

  @Override
  public void initAndLinkSvcs() {
    // Resoudre les services noeuds finaux de backup.
    if (fSvcCdNodes.size() == 0)
      throw new ScException("No backup nodes defined in svc " + getSvcCode());
    // Resoudre les services
    fNodes = new IBackupNode[fSvcCdNodes.size()];
    // fNodes keeps the declaration order of the node codes. Each code must name a service that is
    // an IBackupNode itself or adapts to one; any other case throws here.
    for (int i = 0; i < fNodes.length; ++i) {
      IService vSvc = getUniverse().getService(fSvcCdNodes.get(i));
      if (vSvc == null)
        throw new ScException("Svc '" + fSvcCdNodes.get(i) + "' not found but referenced as backupNode in svc : " + getSvcCode());
      if (vSvc instanceof IBackupNode) {
        fNodes[i] = (IBackupNode) vSvc;
      } else if (vSvc instanceof IAdaptable) {
        // Ce service peut fournir un backup node associé.
        fNodes[i] = vSvc.getAdapted(IBackupNode.class);
      }
      if (fNodes[i] == null) // le service n'implemente pas IBackupNode et n'a pas de service dedié.
        throw new ScException("Svc '" + vSvc.getSvcCode() + "' found but does not implement IBackupNode in svc : " + getSvcCode());
    }
  }

  @Override
  public void startSvc() {
    super.startSvc();

    // Les repertoire root si besoin
    try {
      // createDirectories accepts an existing folder and builds missing parents, so starting on
      // existing repositories works.
      Files.createDirectories(fBackupReposPath);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backups folder root failed : " + fBackupReposPath);
    }
    try {
      Files.createDirectories(fRestoreReposPath);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init restore folder root failed : " + fRestoreReposPath);
    }
  }

  @Override
  public void stopSvc() {
    super.stopSvc();

    if (fSequencer != null) {
      // Releases the sequencer created in setBackupIdFactory.
      fSequencer.closeSeq();
    }
  }

  public void addNodeSvcCode(String pSvcCode) {
    fSvcCdNodes.add(pSvcCode);
  }

  public void addDefaultProp(String pKey, String pValue) {
    // Stays null when no property is declared, and the sessions then receive null.
    if (fDefaultProps == null) {
      fDefaultProps = new HashMap<>();
    }
    fDefaultProps.put(pKey, pValue);
  }

  public void setTimeoutForLockInMs(int pTimeoutForLockInMs) {
    fTimeoutForLockInMs = pTimeoutForLockInMs;
  }

  public void setBackupReposPath(Path pSnaphotReposPath) {
    fBackupReposPath = pSnaphotReposPath;
  }

  public void setBackupIdFactory(String pTemplateBackupId, String pSequencePath) {
    try {
      // A sequencer path switches the default template to the bare sequence value. An explicit
      // template is checked afterwards and wins over it; it may still use %1$ for the timestamp
      // and %2$ for the sequence value.
      if (pSequencePath != null && pSequencePath.length() > 0) {
        fSequencer = new PersistentSequencer(Paths.get(pSequencePath), 1L, 8);
        fBackupIdFactory = "%2$d";
      }
      if (pTemplateBackupId != null && pTemplateBackupId.length() > 0) {
        fBackupIdFactory = pTemplateBackupId;
      }
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backupId factory for service '" + getSvcCode() + "' failed with sequencePath : " + pSequencePath);
    }
  }

  public void setRestoreReposPath(Path pRestoreReposPath) {
    fRestoreReposPath = pRestoreReposPath;
  }

  public void setRestoreIdFactory(String pRestoreIdFactory) {
    // Null or empty keeps the default template.
    if (pRestoreIdFactory != null && pRestoreIdFactory.length() > 0) {
      fRestoreIdFactory = pRestoreIdFactory;
    }
  }
}
