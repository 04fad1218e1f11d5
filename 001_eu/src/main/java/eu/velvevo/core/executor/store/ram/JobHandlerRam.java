/*
 * Keeps a job's definition and checkpoints in memory and can mirror them to a line-oriented file
 * so a pending job can be reloaded. The first line of the file holds the job as one JSON object,
 * and each later line holds the whole checkpoint map. Every line ends with its own character
 * length, written as ten zero-padded digits, so a torn last write can be detected. loadPendingJob
 * rebuilds a handler from such a file, initStore writes the first line, addCheckpoint appends
 * later lines, and tryEnded or delete remove the files once the job is done.
 */
package eu.velvevo.core.executor.store.ram;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.executor.store.JobHandler;

import java.io.BufferedReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ... Actuellement optimisé pour la sauvegarde en fichier.
 */
public class JobHandlerRam extends JobHandler {

  /**
   * L'identifiant technique du {@link IJob} dans le json de l'objet {@link JobHandler}.
   */
  public static final String JSONKEY_jobClass = "jobClass";

  /**
   * Les données du {@link IJob} dans le json de l'objet {@link JobHandler}.
   */
  public static final String JSONKEY_jobDatas = "jobDatas";
  /**
   * Les options dans le json de l'objet {@link JobHandler}.
   */
  public static final String JSONKEY_execOptions = "execOptions";

  /**
   * Le stockage du job s'il est stocké dans un fichier ND-JSON.
   */
  protected Path fPathStore;
  /**
   * Working-data directory of the job, set lazily by getDatasRoot or on reload when the directory
   * already exists; cleared by deleteDatas.
   */
  protected Path fPathDatas;
  protected JobStorageRam fJobStorage;
  /**
   * Append-mode writer opened by the first addCheckpoint and kept open between checkpoints until
   * close or a final tryEnded.
   */
  protected Writer fWriter;
  // La liste des checkPoints
  protected Map<String, Object> fCheckPoints;

  /**
   * Returns null when reading or parsing throws. Only the last intact checkpoint line is kept,
   * because each line is a full snapshot of the map rather than a delta.
   */
  public static JobHandlerRam loadPendingJob(JobStorageRam pJobstorage, Path pPath) {
    try {
      JobHandlerRam vResult = new JobHandlerRam();
      try (BufferedReader vReader = Files.newBufferedReader(pPath, StandardCharsets.UTF_8)) {
        String vJobLine = vReader.readLine();
        if (checkLineIntergrity(vJobLine)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> vJobObj = (Map<String, Object>) new JsonParser().parseValue(vJobLine.substring(0, vJobLine.length() - LENGTHLINE_SIZE));
          vResult.initFromJson(pJobstorage, vJobObj);
          vResult.fPathStore = pPath;
        } else {
          LogMgr.publishException(new ScException(), "Fail to load pending job : " + pPath);
        }
        String vCheckPointLine = null;
        String vLine = vReader.readLine();
        // A truncated last line fails the integrity check and is skipped, so the previous full
        // snapshot wins.
        while (vLine != null) {
          if (checkLineIntergrity(vLine)) {
            vCheckPointLine = vLine;
          }
          vLine = vReader.readLine();
        }
        if (vCheckPointLine != null) {
          @SuppressWarnings("unchecked")
          Map<String, Object> vCheckPoints = (Map<String, Object>) new JsonParser().parseValue(vCheckPointLine.substring(0, vCheckPointLine.length() - LENGTHLINE_SIZE));
          vResult.fCheckPoints = vCheckPoints;
        }
      }
      // Si l'on a des datas
      if (pJobstorage.fPendingJobsPath != null) {
        // Same location that getDatasRoot derives, so data written before a restart is found
        // again.
        Path vPathDatas = pJobstorage.fPendingJobsPath.resolve("workingDatas").resolve(vResult.getJobId());
        if (Files.exists(vPathDatas)) {
          vResult.fPathDatas = vPathDatas;
        }
      }

      return vResult;
    } catch (Exception e) {
      LogMgr.publishException(e, "Fail to load pending job : " + pPath);
    }
    return null;
  }

  /**
   * Utilisé pour permettre de vérifier si checkPoint non altéré (on coupe la chaine donc au moins une ligne constant est récupérée). <br/>
   * Et à ne pas confondre avec la taille du checkpoint bien sûr.
   */
  protected static int LENGTHLINE_SIZE = 10;

  /**
   * Left-pads with char 48 ('0') to ten digits, e.g. a count of 1234 is written as 0000001234.
   */
  protected static void appendLenToLine(Writer pWriter, int pLen) throws IOException {
    String vLen = Integer.toString(pLen);
    for (int i = vLen.length(); i < LENGTHLINE_SIZE; i++) {
      pWriter.write(48);
    }
    pWriter.write(vLen);
  }

  /**
   * Example: a line of 1244 chars ending in 0000001234 passes, since 1234 + 10 = 1244. A cut-off
   * line either has non-digits at its end or a mismatched total.
   */
  protected static boolean checkLineIntergrity(String pLine) {
    if (pLine.length() < LENGTHLINE_SIZE) {
      return false;
    }
    int vLen;
    try {
      vLen = Integer.parseInt(pLine.substring(pLine.length() - LENGTHLINE_SIZE, pLine.length()));
    } catch (NumberFormatException e) {
      // Ligne tronquée : pas de longueur en fin de ligne
      return false;
    }
    return (vLen + LENGTHLINE_SIZE) == pLine.length();
  }

  /**
   * Compte les caractères écrits
   *
   */
  protected static class Counter extends FilterWriter {

    protected int fCount;

    public Counter(Writer pSub) {
      super(pSub);
    }

    @Override
    public void write(char[] pCbuf, int pOff, int pLen) throws IOException {
      fCount += pLen;
      out.write(pCbuf, pOff, pLen);
    }

    @Override
    public void write(String pStr) throws IOException {
      fCount += pStr.length();
      out.write(pStr);
    }

    @Override
    public void write(char[] pCbuf) throws IOException {
      fCount += pCbuf.length;
      out.write(pCbuf);
    }

    @Override
    public void write(int pC) throws IOException {
      fCount++;
      out.write(pC);
    }

    @Override
    public void write(String pStr, int pOff, int pLen) throws IOException {
      fCount += pLen;
      out.write(pStr, pOff, pLen);
    }

    public int getCount() {
      return fCount;
    }
  }

  protected JobHandlerRam() {
  };

  public JobHandlerRam(JobStorageRam pJobStrage, String pId, IJob pJob, Map<String, Object> pExecOptions, String pByUser) {
    super(pId, pJob, pExecOptions, pByUser);
    fJobStorage = pJobStrage;
  }

  public Object getCheckpoint(String pKey) {
    if (fCheckPoints == null) {
      return null;
    }
    return fCheckPoints.get(pKey);
  }

  /**
   * Writes the whole map again on each call, so a reload needs only the last valid line. A null
   * fPathStore means the store was never set or was deleted, and the checkpoint is then dropped.
   */
  public synchronized void addCheckpoint(String pKey, Object pState) {
    // Si le handler a été supprimé volontairement asynchronement non (par fin ou suppression générale)
    if (fPathStore == null) {
      return;
    }
    if (fCheckPoints == null) {
      fCheckPoints = new HashMap<>();
    }
    fCheckPoints.put(pKey, pState);
    try {
      if (fWriter == null) {
        fWriter = new Utf8BufferedWriter(Files.newOutputStream(fPathStore, StandardOpenOption.APPEND));
      }
      // The newline comes first because initStore ends its line with the length suffix and no line
      // break.
      fWriter.write('\n');
      // The counter wraps only the JSON output. The suffix goes straight to fWriter, so it is not
      // part of the counted length.
      Counter vCounter = new Counter(fWriter);
      JsonSerializer vJson = new JsonSerializer(vCounter);
      vJson.valObject(fCheckPoints);
      appendLenToLine(fWriter, vCounter.getCount());
      fWriter.flush();
    } catch (Exception e) {
      LogMgr.publishException(e, "Fail to add job checkpoint in " + fPathStore);
    }
  }

  public synchronized void close() {
    if (fWriter != null) {
      try {
        fWriter.close();
      } catch (IOException e) {
        LogMgr.publishException(e);
      }
      fWriter = null;
    }
  }

  /**
   * The base class records the try first. The cleanup runs in finally, so it happens even if that
   * recording throws, and only when no retry will follow.
   */
  public synchronized void tryEnded(boolean pWillRetry, IJobHandler.IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    try {
      super.tryEnded(pJobTry, pResult, pErrorMessage);
    } finally {
      if (!pWillRetry) {
        // On ferme en écriture.
        if (fWriter != null) {
          try {
            fWriter.close();
          } catch (IOException e) {
            LogMgr.publishException(e);
          } finally {
            fWriter = null;
          }
        }
        if (fPathStore != null) {
          try {
            // Deleting the store file also makes a later addCheckpoint a no-op only if fPathStore
            // is cleared elsewhere; here the path stays set.
            Files.delete(fPathStore);
          } catch (IOException e) {
            LogMgr.publishException(e);
          }
        }
        deleteDatas();
      }
    }
  }

  /**
   * Refuses while the last status is not finished. It removes only the working data, not the store
   * file.
   */
  public synchronized boolean delete() {
    if (!getLastJobStatus().isFinished()) {
      return false;
    }
    deleteDatas();
    return true;
  }

  /**
   * Opens the file with default options, so an existing file is replaced. The suffix written after
   * the object holds the char count of the JSON only.
   */
  public void initStore(Path pStore) {
    try {
      fPathStore = pStore;
      try (Writer vWriter = new Utf8BufferedWriter(Files.newOutputStream(fPathStore))) {
        Counter vBuf = new Counter(vWriter);
        JsonSerializer vJson = new JsonSerializer(vBuf);
        vJson.startObject();
        // The boolean argument is passed through to the base class's toJsonFields, which writes
        // the fields that initFromJson reads back, such as id, created, createdBy and tries.
        toJsonFields(vJson, true);
        vJson.key(JSONKEY_execOptions).val(fExecOptions);
        vJson.key(JSONKEY_jobClass).valString(fJob.getClass().getName());
        vJson.key(JSONKEY_jobDatas);
        fJob.writeJson(vJson);
        vJson.endObject();
        appendLenToLine(vWriter, vBuf.getCount());
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The job class is rebuilt through its no-argument constructor and then fills itself from its
   * own JSON. Tries are replayed in file order.
   */
  protected void initFromJson(JobStorageRam pJobStorage, Map<String, Object> pJobObj) throws Exception {
    fJobStorage = pJobStorage;
    fId = (String) pJobObj.get("id");
    fCreated = ObjectConverter.getLong(pJobObj.get("created"));
    fCreatedBy = (String) pJobObj.get("createdBy");
    @SuppressWarnings("unchecked")
    Map<String, Object> vExecOptions = (Map<String, Object>) pJobObj.get(JSONKEY_execOptions);
    fExecOptions = vExecOptions;
    String vJobClass = (String) pJobObj.get(JSONKEY_jobClass);
    fJob = (IJob) ClassLoading.forName(vJobClass).getDeclaredConstructor().newInstance();
    @SuppressWarnings("unchecked")
    Map<String, Object> vJobDatas = (Map<String, Object>) pJobObj.get(JSONKEY_jobDatas);
    fJob.initFromJson(vJobDatas);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> vTries = (List<Map<String, Object>>) pJobObj.get("tries");
    if (vTries != null) {
      for (Map<String, Object> vTryObj : vTries) {
        JobTry vNewTry = new JobTry((String) vTryObj.get("by"));
        vNewTry.initFromJson(vTryObj);
        fTries.add(vNewTry);
      }
    }
  }

  public JobStorageRam getJobStorage() {
    return fJobStorage;
  }

  /**
   * Under the pending-jobs root the path is only computed, not created. Without that root, a new
   * temporary directory is created once and reused.
   */
  public synchronized Path getDatasRoot() {
    if (fPathDatas == null) {
      if (fJobStorage.fPendingJobsPath != null) {
        fPathDatas = fJobStorage.fPendingJobsPath.resolve("workingDatas").resolve(fId);
      } else {
        try {
          fPathDatas = Files.createTempDirectory("scJobsDatas_" + fId);
        } catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      }
    }
    return fPathDatas;
  }

  /**
   * fPathDatas is cleared only after a successful delete. If deletion fails, the path is kept and
   * only a warning is logged, so a later call can try again.
   */
  protected void deleteDatas() {
    if (fPathDatas != null) {
      try {
        if (Files.exists(fPathDatas)) {
          PathUtils.deletePath(fPathDatas);
        }
        fPathDatas = null;
      } catch (Exception e) {
        LogMgr.publishException(e, "Cleanup job datas files failed : " + fPathDatas, ILogMsg.LogType.Warning);
      }
    }
  }
}
