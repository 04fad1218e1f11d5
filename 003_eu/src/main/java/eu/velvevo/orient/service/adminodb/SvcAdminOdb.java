package eu.velvevo.orient.service.adminodb;

import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;
import eu.velvevo.orient.service.SvcDbDriverBase;
import eu.velvevo.orient.tools.dump.DbFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Service d'administration de la base OrientDB.
 * <hr style="border: 0px; border-top : 1px solid #999;">
 */

public class SvcAdminOdb extends SvcDbDriverBase {

  /**
   * These placeholders are accepted in the CheckDb file path. setCheckDbAutoFilePath turns them
   * into Formatter arguments 1 (Calendar), 2 (counter) and 3 (random).
   */
  public static final String COUNTER = "[counter]";
  public static final String RANDOM = "[random]";
  public static final String DATETIME = "[dateTime]";
  
  protected boolean fCheckDbAutoCounter;
  protected boolean fCheckDbAutoDate;
  protected boolean fCheckDbAutoRandom;
  protected String fCheckDbAutoFilePath;
  protected String fBackupPath;
  
  /**
   * Si le fichier de CheckDb est automatique, alors cette méthode générera le nom sous forme de {@link File}.
   * <br/>
   * Selon la configuration, le nom peut être incrémental, daté ou aléatoire.
   */
  public synchronized File getCheckAutoFile(SvcAdminOdbDialog pDialog) throws Exception {
    // The method is synchronized so that the exists check and createNewFile act as one step for
    // concurrent callers.
    File vFile = null;
    // Names are tried until one does not exist. With [counter] they go upward from 1:
    // "check-%2$s.txt" gives check-1.txt, then check-2.txt. The random value is seeded from the
    // current time in milliseconds.
    if(fCheckDbAutoCounter || fCheckDbAutoRandom) {
      int vCounter = 0;
      do { 
        vCounter++;
        Calendar vCal = Calendar.getInstance();
        vFile = new File(String.format(fCheckDbAutoFilePath, vCal, vCounter, fCheckDbAutoRandom ?new Random(vCal.getTimeInMillis()).nextInt() : 0));
      }
      while(vFile.exists());
      vFile.createNewFile(); //On créé tout de suite le fichier qui va être utiliser pour les autres threads qui n'attendront plus. 
    }
    else if(fCheckDbAutoDate) {
      // With the date alone, calls within the same second share one file, which is created only if
      // missing.
      vFile = new File(String.format(fCheckDbAutoFilePath, Calendar.getInstance()));
      if(!vFile.exists()) {
        vFile.createNewFile();
      }
    }
    else if(fCheckDbAutoFilePath != null) {
      // Without placeholders, the same file is reused on every call.
      vFile = new File(fCheckDbAutoFilePath);
      if(!vFile.exists()) {
        vFile.createNewFile();
      }
    }
    return vFile;
  }

  public String getBackupPath() {
    return fBackupPath;
  }
  
  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminOdbDialog(this);
  }

  /**
   * Démarre un backup : copie les fichiers de la base et verrouille la suppression des blobs jusqu'à {@link #endBackup(IDatabase)}.
   */
  public void startBackup(IDatabase pDb) {
    final IDatabase vDb = (pDb != null) ? pDb : getDbDriver().getThreadLocalDatabase();
    final File vDbRoot = new File(((OStorageLocal)vDb.getStorage()).getStoragePath());
    String vPath = getBackupPath();
    // A relative backup path lies under the database folder; an absolute one is used as is.
    final File vDbBackup = vDbRoot.toPath().resolve((vPath != null) ? vPath : SvcAdminOdbDialog.sPathBackup).toFile();
    if(!vDbBackup.exists()) {
      vDbBackup.mkdirs();
    }
    final BlobStMgr vBlobStMgr;
    IDbManager vBlobDbMgr = (IDbManager) vDb.getManager("blobManager");
    if(vBlobDbMgr != null) {
      vBlobStMgr =  (BlobStMgr) vBlobDbMgr.getStorageManager();
    }
    else
      vBlobStMgr = null;
    // Copying under the database lock keeps the files unchanged while they are read.
    vDb.callInLock(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        if(vBlobStMgr != null) {
          // The blob delete lock also serves as the "backup in progress" flag until endBackup.
          if(vBlobStMgr.isDeleteBlobsLocked())
            throw new ScException("Can not start a new backup. Backup already in progress.");
          // Blob metadata and storage are flushed first so the files on disk hold the latest
          // state.
          vBlobStMgr.flushMetas();
        }
        vDb.getStorage().synch();
        for(File vFile : vDbRoot.listFiles()) {
          if(vFile.isFile()) { //Les dossiers des blobs ne sont pas copiés dans cette étape.
            if ((DbFiles.isDbFile(vFile.getName(), false)) || (DbFiles.isDbFileBlobsMetas(vFile.getName()))) {
              try {
                File vDest = new File(vDbBackup, vFile.getName());
                if(!vDest.exists()) {
                  vDest.createNewFile();
                }
                FileChannel vSrc = null;
                FileChannel vDst = null;
                try {
                  vSrc = (new FileInputStream(vFile)).getChannel();
                  vDst = (new FileOutputStream(vDest)).getChannel();
                  long vPos = 0;
                  long vFileSize;
                  if(DbFiles.isDbFileOrientHeaders(vFile.getName())) {
                    // The first 9 bytes are copied modified. Bytes 4-7 are read as an int and byte
                    // 8 is forced to 1. When the int is positive it is also written to bytes 0-3,
                    // and only that many bytes plus 1024 are copied: 5000 gives 6024 bytes.
                    ByteBuffer vHeader = ByteBuffer.allocate(9);
                    do {vPos = vPos + vSrc.read(vHeader);}
                    while(vHeader.limit() > vPos);
                    vHeader.position(4);
                    int vFilledUpTo = vHeader.getInt(); //Filledup
                    vHeader.put((byte)1); //Close
                    if(vFilledUpTo > 0) {
                      vHeader.position(0);
                      vHeader.putInt(vFilledUpTo);
                      vFileSize = vFilledUpTo + 1024;
                    }
                    else {
                      vFileSize = vFile.length();                      
                    }
                    // The buffer is rewound so the whole 9-byte header is written. The copy then
                    // continues at source offset 9.
                    vHeader.position(0);
                    vDst.write(vHeader);
                  }
                  else {
                    vFileSize = vFile.length();
                  }            
                  // Copying goes in chunks of at most 64 KiB, from an explicit source position.
                  do {vPos = vPos + vSrc.transferTo(vPos, Math.min(1024 * 64, vFileSize - vPos), vDst);}
                  while(vFileSize > vPos);
                }
                finally {
                  try {vSrc.close();} catch(Exception eExc) {LogMgr.publishException(eExc);}
                  try {vDst.close();} catch(Exception eExc) {LogMgr.publishException(eExc);}
                }
              }
              catch(Exception eExc) {
                throw LogMgr.wrapMessage(eExc, "Copy file %s failed.", vFile);
              }
            }
          }
        }
        // Blob deletion is locked only after every copy succeeded, still inside the lock.
        if(vBlobStMgr != null) {
          vBlobStMgr.lockDeleteBlobs();
        }
        return null;
      }
    }, true);
    // Checksums are computed outside the database lock, over the backup folder.
    if(vDb.getStorage().getDriver().isCheckSumDb()) {
      DbFiles.saveDbCheckSum(vDbBackup.toPath(), (vBlobStMgr != null) ? vBlobStMgr.getBlobProvider().listRootFolders(null, IBlobProvider.ERootFolderUsage.checkSumDb) : null);
    }
  }
  
  /**
   * Fin du backup, on interdit plus la suppression des blobs marqués comme à supprimer
   */
  public void endBackup(IDatabase pDb) {
    IDatabase vDb = (pDb != null) ? pDb : getDbDriver().getThreadLocalDatabase();
    IDbManager vBlobDbMgr = (IDbManager) vDb.getManager("blobManager");
    // This releases the lock taken by startBackup, so a new backup can start.
    if(vBlobDbMgr != null) {
      ((BlobStMgr)vBlobDbMgr.getStorageManager()).unlockDeleteBlobs();
    }
  } 
  
  /**
   * Définit le chemin du fichier de CheckDb automatique.<br/>
   * Plusieurs variables peuvent être utilisée pour rendre le fichier unique :<br/>
   * - [dateTime] pour rendre le fichier unique via la date d'exécution<br/>
   * - [counter] pour rendre le fichier incrémental. Début à partir de 1.<br/>
   * - [random] pour le rendre aléatoire
   * 
   * Pour le format de date, voir {@link Formatter} 
   */
  public void setCheckDbAutoFilePath(String pCheckDbAutoFilePath) {
    // A null or empty path turns automatic file naming off.
    if(pCheckDbAutoFilePath != null && pCheckDbAutoFilePath.length() != 0) {
      fCheckDbAutoFilePath = pCheckDbAutoFilePath; 
      // Each check runs on the original string; the replacements add no bracketed names.
      fCheckDbAutoDate = pCheckDbAutoFilePath.contains(DATETIME);
      if(fCheckDbAutoDate) {
        // The date becomes year-month-day_hour-minute-second with two-digit fields.
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(DATETIME, "%1$tF_%1$tH-%1$tM-%1$tS");
      }
      fCheckDbAutoCounter = pCheckDbAutoFilePath.contains(COUNTER);
      if(fCheckDbAutoCounter) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(COUNTER, "%2$s");
      }
      fCheckDbAutoRandom = pCheckDbAutoFilePath.contains(RANDOM);
      if(fCheckDbAutoRandom) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(RANDOM, "%3$s");
      }
    }
    else {
      fCheckDbAutoFilePath = null;
      fCheckDbAutoDate = false;
      fCheckDbAutoCounter = false;
      fCheckDbAutoRandom = false;
    }
  }

  public void setBackupPath(String pBackupPath) {
    fBackupPath = pBackupPath;
  }
  
}
