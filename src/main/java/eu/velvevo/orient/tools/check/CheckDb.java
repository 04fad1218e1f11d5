/*
 * Runs a referential-integrity check over one database acquired from the driver and collects
 * problems as text lines in a shared report. call moves through three stages in order: the manager
 * adapters, a scan of every record struct in the matching clusters, then the manager adapters
 * again. getCurrentStage tells an adapter which pass it is in. Options are read only by initCheck,
 * which also clears the report, result and counter, so it is called before each run. The outcome
 * is ok, warnings when the report holds any text, or errors when an exception escapes a stage.
 */
package eu.velvevo.orient.tools.check;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.tools.RecordsScan;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Check of the referential integrity of a database: the managers check their data before and
 * after the values, then each value of the records of the clusters (option "clusterPattern",
 * {@link Rebuild#CLUSTER_PATTERN_DEFAULT} by default) is checked: the values which check themselves
 * ({@link ICheckValueAdapter}), and the links of both sides (option "checkLinks", true by default).
 * Problems are appended to the report; an empty report means a clean database.
 */
public class CheckDb implements Callable<CheckDb.ECheckResult> {

  public static enum ECheckResult {
    ok,
    warnings,
    errors
  }

  public static enum ECheckStage {
    preCheckManagers,
    checkValues,
    postCheckManagers
  }

  /**
   * Flat key/value array, read pairwise by RecordsScan.getClusterPattern: even index key, odd
   * index value.
   */
  protected Object[] fOptions;
  protected IDbDriver fDbDriver;
  protected IDatabase fDatabase;
  protected StringBuilder fReport = new StringBuilder();
  protected ILogMsg fErrorMsg;
  /**
   * Null until a run ends; initCheck resets it.
   */
  protected ECheckResult fResult;
  protected ECheckStage fCurrentStage;
  protected Pattern fClusterPattern = Rebuild.CLUSTER_PATTERN_DEFAULT;
  protected boolean fCheckLinks = true;
  protected long fCountRecords;

  public void setOptions(Object[] pOptions) {
    fOptions = pOptions;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  /**
   * @return the database used by the check while it runs.
   */
  public IDatabase getDatabase() {
    // Non-null only while call runs, so adapters invoked by the check can load records through it;
    // call closes and clears it in its finally block.
    return fDatabase;
  }

  public void initCheck() {
    fReport.setLength(0);
    fErrorMsg = null;
    fResult = null;
    fCurrentStage = null;
    fCountRecords = 0;
    // A missing or null clusterPattern option keeps the default pattern.
    fClusterPattern = RecordsScan.getClusterPattern(fOptions, Rebuild.CLUSTER_PATTERN_DEFAULT);
    // Links are checked unless the option is false.
    fCheckLinks = RecordsScan.isOptionEnabled(fOptions, "checkLinks");
  }

  @Override
  public ECheckResult call() {
    fDatabase = fDbDriver.acquireDatabase();
    try {
      fCurrentStage = ECheckStage.preCheckManagers;
      checkManagers();
      fCurrentStage = ECheckStage.checkValues;
      // Records that are not record structs are skipped by RecordsScan and never reach
      // checkRecord.
      new RecordsScan() {
        @Override
        protected void onRecord(IRecordStruct<?> pRecord) {
          checkRecord(pRecord);
        }
      }.scan(fDatabase, fClusterPattern);
      fCurrentStage = ECheckStage.postCheckManagers;
      checkManagers();
      // Reached only without an exception: any line in the report, from adapters or record checks,
      // turns ok into warnings.
      fResult = fReport.length() == 0 ? ECheckResult.ok : ECheckResult.warnings;
    } catch(Exception e) {
      // An exception from an adapter or the scan skips the remaining stages; fCurrentStage keeps
      // the stage where it stopped.
      fErrorMsg = LogMgr.getMessage(e);
      fResult = ECheckResult.errors;
      fReport.append("Check failed: ").append(e).append('\n');
    } finally {
      // Runs on both paths, so the acquired database is released and getDatabase returns null
      // afterwards.
      fDatabase.close();
      fDatabase = null;
    }
    return fResult;
  }

  protected void checkManagers() {
    for(String vName : fDbDriver.listManagers()) {
      IDbManager vManager = fDatabase.getManager(vName);
      // Managers that are missing or do not adapt to ICheckManagerAdapter are skipped without a
      // report line.
      ICheckManagerAdapter vAdapter = vManager != null ? vManager.getAdapted(ICheckManagerAdapter.class) : null;
      if(vAdapter != null) vAdapter.checkManager(this, vManager);
    }
  }

  protected void checkRecord(final IRecordStruct<?> pRecord) {
    // Counts every record reached, including those whose check fails.
    fCountRecords++;
    try {
      ((IRecordStruct.IRecordStructInternal) pRecord).accept(new IValueVisitor() {
        @Override
        public Result visitValue(IValue<?> pValue) {
          ICheckValueAdapter vAdapter = pValue.getAdapted(ICheckValueAdapter.class);
          if(vAdapter != null) vAdapter.checkValue(CheckDb.this, pValue, fReport);
          if(fCheckLinks && pValue instanceof IValueLink) checkLink(pRecord, (IValueLink) pValue);
          return Result.gotoNext;
        }
      });
      // Reverse links are read only from RecordStruct instances; other record struct types get no
      // reverse-link check.
      if(fCheckLinks && pRecord instanceof RecordStruct) {
        for(IValue<?> vRevLinks : ((RecordStruct) pRecord).getAllRevLinks()) {
          if(vRevLinks instanceof IValueRevLinks) checkRevLinks(pRecord, (IValueRevLinks<?>) vRevLinks);
        }
      }
    } catch(Exception e) {
      // A failure stays confined to this record: it becomes a report line and the scan goes on, so
      // the run ends as warnings, not errors.
      fReport.append("Record ").append(pRecord.getIdentity()).append(": check failed: ").append(e).append('\n');
    }
  }

  protected void checkLink(IRecordStruct<?> pRecord, IValueLink pLink) {
    ORID vLinkedId = pLink.getLinkedId();
    // An empty link has no target to verify.
    if(vLinkedId == null) return;
    ORecordInternal<?> vLinked = fDatabase.load(vLinkedId);
    if(vLinked == null) {
      fReport.append("Record ").append(pRecord.getIdentity()).append(": link ").append(pLink.getStruct()).append(" to a record not found: ").append(vLinkedId).append('\n');
      return;
    }
    // For a one-way link, the target's existence is the only rule. Example: if #5:1 links
    // bidirectionally to #7:2, then #7:2 must hold reverse links of the link's rev struct that
    // list #5:1, or a line is reported.
    if(!pLink.isBiDirectional()) return;
    IStruct<?> vRevStruct = ((IStructLink<?>) pLink.getStruct()).getRevLinksStruct();
    // A target that is not a record struct counts as having no reverse links.
    IValueRevLinks<?> vRevLinks = vLinked instanceof IRecordStruct ? ((IRecordStruct<?>) vLinked).getRevLinks(vRevStruct) : null;
    if(vRevLinks == null || !vRevLinks.getLinkerIds().contains(pRecord.getIdentity())) {
      fReport.append("Record ").append(pRecord.getIdentity()).append(": link ").append(pLink.getStruct()).append(" to ").append(vLinkedId).append(" missing in its reverse links.\n");
    }
  }

  protected void checkRevLinks(IRecordStruct<?> pRecord, IValueRevLinks<?> pRevLinks) {
    // Link struct matching these reverse links; when null, only each linker's existence is
    // checked.
    final IStructLink<?> vLinkStruct = StructLink.getLinkStructForRevLinks(pRevLinks.getStruct());
    for(ORID vLinkerId : pRevLinks.getLinkerIds()) {
      ORecordInternal<?> vLinker = fDatabase.load(vLinkerId);
      // Also covers a linker that loads as null.
      if(!(vLinker instanceof IRecordStruct)) {
        fReport.append("Record ").append(pRecord.getIdentity()).append(": reverse link ").append(pRevLinks.getStruct()).append(" from a record not found: ").append(vLinkerId).append('\n');
        continue;
      }
      if(vLinkStruct == null) continue;
      final ORID vRid = pRecord.getIdentity();
      // One-element array, so the anonymous visitor can set the flag from inside.
      final boolean[] vFound = new boolean[1];
      ((IRecordStruct.IRecordStructInternal) vLinker).accept(new IValueVisitor() {
        @Override
        public Result visitValue(IValue<?> pValue) {
          if(pValue instanceof IValueLink && pValue.getStruct() == vLinkStruct && vRid.equals(((IValueLink) pValue).getLinkedId())) {
            vFound[0] = true;
            // The first matching link is enough; stopVisiting ends the walk over the linker's
            // values.
            return Result.stopVisiting;
          }
          return Result.gotoNext;
        }
      });
      if(!vFound[0]) {
        fReport.append("Record ").append(pRecord.getIdentity()).append(": reverse link ").append(pRevLinks.getStruct()).append(" from ").append(vLinkerId).append(" which has no such link.\n");
      }
    }
  }

  public ECheckStage getCurrentStage() {
    return fCurrentStage;
  }

  /**
   * Returns the live builder, which adapters and callers append to, so reading it after call gives
   * the full report.
   */
  public StringBuilder getReport() {
    return fReport;
  }

  /**
   * @return the error which stopped the check, or null.
   */
  public ILogMsg getErrorMsg() {
    return fErrorMsg;
  }

  public ECheckResult getResult() {
    return fResult;
  }

  public long getCountRecords() {
    return fCountRecords;
  }
}
