/*
 * Runs one rebuild as a Callable: the caller sets the options and the driver, calls initRebuild to
 * read the options, then call. call acquires a database, runs the stages in order and closes the
 * database in finally. Adapters get this object back, so during the run they can read getDatabase
 * and getCurrentStage. Managers are called twice with the same method, before and after the value
 * scan, and can tell the passes apart by the stage. In each scan a record is saved only when it
 * changed.
 */
package eu.velvevo.orient.tools.rebuild;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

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
import eu.velvevo.orient.tools.RecordsScan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Rebuilds the data derived from the values of the records of the clusters (option
 * "clusterPattern", {@link #CLUSTER_PATTERN_DEFAULT} by default), e.g. after a restore: the managers
 * clear what they rebuild ({@link IRebuildManagerAdapter}), the reverse links are recorded again from
 * the link values (option "revLinks", true by default), then each value rebuilds its data
 * ({@link IRebuildValueAdapter}).
 */
public class Rebuild implements Callable<Void> {

  /**
   * The clusters of data: all but the system ones of OrientDB and the properties of the database.
   */
  public static final Pattern CLUSTER_PATTERN_DEFAULT = Pattern.compile("(?!(internal|index|manindex|orole|ouser|ofunction|oschedule|orids|dbprops)$).*");

  /**
   * Stages in execution order; rebuildRevLinks is skipped when the "revLinks" option is off.
   */
  public static enum RebuildStage {
    preRebuildManagers,
    rebuildRevLinks,
    rebuildValues,
    postRebuildManagers
  }

  protected Object[] fOptions;
  protected IDbDriver fDbDriver;
  protected IDatabase fDatabase;
  protected RebuildStage fCurrentStage;
  /**
   * Defaults used until initRebuild reads the options.
   */
  protected Pattern fClusterPattern = CLUSTER_PATTERN_DEFAULT;
  protected boolean fRebuildRevLinks = true;

  public void setOptions(Object[] pOptions) {
    fOptions = pOptions;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  public IDatabase getDatabase() {
    return fDatabase;
  }

  public RebuildStage getCurrentStage() {
    return fCurrentStage;
  }

  /**
   * Must run after setOptions and before call; it also resets the stage to null.
   */
  public void initRebuild() {
    fCurrentStage = null;
    fClusterPattern = RecordsScan.getClusterPattern(fOptions, CLUSTER_PATTERN_DEFAULT);
    fRebuildRevLinks = RecordsScan.isOptionEnabled(fOptions, "revLinks");
  }

  @Override
  public Void call() throws Exception {
    // The database exists only during call and is set back to null in finally.
    fDatabase = fDbDriver.acquireDatabase();
    try {
      fCurrentStage = RebuildStage.preRebuildManagers;
      rebuildManagers();
      if(fRebuildRevLinks) {
        fCurrentStage = RebuildStage.rebuildRevLinks;
        rebuildRevLinks();
      }
      fCurrentStage = RebuildStage.rebuildValues;
      new RecordsScan() {
        @Override
        protected void onRecord(IRecordStruct<?> pRecord) {
          ((IRecordStruct.IRecordStructInternal) pRecord).accept(new IValueVisitor() {
            @Override
            public Result visitValue(IValue<?> pValue) {
              // Values without an adapter are passed over, but gotoNext still lets the visit reach
              // their children.
              IRebuildValueAdapter vAdapter = pValue.getAdapted(IRebuildValueAdapter.class);
              if(vAdapter != null) vAdapter.rebuildValue(Rebuild.this, pValue);
              return Result.gotoNext;
            }
          });
          // Only a record that an adapter changed is saved.
          if(pRecord.isDirty()) fDatabase.save(pRecord);
        }
      }.scan(fDatabase, fClusterPattern);
      fCurrentStage = RebuildStage.postRebuildManagers;
      rebuildManagers();
    } finally {
      fDatabase.close();
      fDatabase = null;
    }
    return null;
  }

  protected void rebuildManagers() {
    // Names for which the database gives no manager, or whose manager has no adapter, are skipped.
    for(String vName : fDbDriver.listManagers()) {
      IDbManager vManager = fDatabase.getManager(vName);
      IRebuildManagerAdapter vAdapter = vManager != null ? vManager.getAdapted(IRebuildManagerAdapter.class) : null;
      if(vAdapter != null) vAdapter.rebuildManager(this, vManager);
    }
  }

  /**
   * Empties the reverse links collections, then records each bidirectional link in the reverse
   * links of its linked record.
   */
  protected void rebuildRevLinks() throws Exception {
    new RecordsScan() {
      @Override
      protected void onRecord(IRecordStruct<?> pRecord) {
        // Only RecordStruct records are checked for reverse links; others are left as they are.
        if(!(pRecord instanceof RecordStruct)) return;
        boolean vChanged = false;
        for(IValue<?> vRevLinks : ((RecordStruct) pRecord).getAllRevLinks()) {
          // Only non-empty collections are cleared, so a record is saved only if something was
          // removed.
          if(vRevLinks instanceof IValueRevLinks && !((IValueRevLinks<?>) vRevLinks).getLinkerIds().isEmpty()) {
            ((IValueRevLinks<?>) vRevLinks).clearRevLinks();
            vChanged = true;
          }
        }
        if(vChanged) fDatabase.save(pRecord);
      }
    }.scan(fDatabase, fClusterPattern);
    // This second scan starts only after every record has been cleared; in one pass, a reverse
    // link added to a record not yet scanned would be wiped when the scan reached that record.
    new RecordsScan() {
      @Override
      protected void onRecord(IRecordStruct<?> pRecord) {
        // Links are collected during the visit, and their target records are loaded and saved only
        // after it ends.
        final List<IValueLink> vLinks = new ArrayList<>();
        ((IRecordStruct.IRecordStructInternal) pRecord).accept(new IValueVisitor() {
          @Override
          public Result visitValue(IValue<?> pValue) {
            // Only bidirectional links with a target get a reverse link.
            if(pValue instanceof IValueLink && ((IValueLink) pValue).isBiDirectional() && ((IValueLink) pValue).getLinkedId() != null) vLinks.add((IValueLink) pValue);
            return Result.gotoNext;
          }
        });
        for(IValueLink vLink : vLinks) {
          ORID vLinkedId = vLink.getLinkedId();
          ORecordInternal<?> vLinked = fDatabase.load(vLinkedId);
          // A target that is missing or not a struct record is skipped.
          if(!(vLinked instanceof IRecordStruct)) continue;
          IStruct<?> vRevStruct = ((IStructLink<?>) vLink.getStruct()).getRevLinksStruct();
          IValueRevLinks<?> vRevLinks = ((IRecordStruct<?>) vLinked).getOrCreateRevLinks(vRevStruct);
          vRevLinks.addRevLink(vLink);
          // The target is saved once per link: a record targeted by three links is saved three
          // times.
          fDatabase.save(vLinked);
        }
      }
    }.scan(fDatabase, fClusterPattern);
  }
}
