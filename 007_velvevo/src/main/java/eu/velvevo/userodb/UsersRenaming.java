/*
 * Renames user and group accounts stored in the database by running a list of value visitors,
 * built from a renaming plan, over every structured record. renameUsers locks the manager object,
 * then works inside the database lock. There it builds or rebinds the visitors and walks each
 * cluster selected by sClustersForRename. For each record the visitors may change values, and the
 * record is saved if it became dirty. The user manager is reloaded at the end. fVisitors is shared
 * across calls, and fDefaultVisitors lists the visitors whose plan is replaced on each call.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.utils.ValueVisitorList;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class UsersRenaming implements IUsersRenamable{

  /**
   * Base for visitors that need the current plan; setPlan returns this so creating and binding a
   * visitor can be chained.
   */
  public static abstract class RenameUserVisitor implements IValueVisitor {
    protected IUsersRenamingPlan fPlan;
    
    public RenameUserVisitor setPlan(IUsersRenamingPlan pPlan){
      fPlan = pPlan;
      return this;
    }
  }
  
  public static class RenameUserAccount extends RenameUserVisitor{

    @Override
    public Result visitValue(IValue<?> pValue) {
      // Only USER and GROUP values are touched; the cast below depends on these structs producing
      // ValueUserGroupAbstract values.
      if(pValue.getStruct() == UserOdbTypes.USER || pValue.getStruct() == UserOdbTypes.GROUP){
        ValueUserGroupAbstract<?> vValue = (ValueUserGroupAbstract<?>) pValue;
        // A null answer from the plan means the account keeps its name.
        String vNewAccount = fPlan.getNewAccount(vValue.getAccount());
        if(vNewAccount != null){
          vValue.renameAccount(vNewAccount);
        }
      }        
      return IValueVisitor.Result.gotoNext;
    }
  }
  
  protected UserOdbMgr fUserMgr;
  protected ValueVisitorList fVisitors = new ValueVisitorList();
  /**
   * Only visitors created by initDefaultVisitors get the new plan on later calls; visitors added
   * through getVisitors are never rebound.
   */
  private final List<RenameUserVisitor> fDefaultVisitors = new ArrayList<RenameUserVisitor>();
  /**
   * Null selects every cluster; otherwise the whole cluster name must match, since matches() is
   * used rather than find().
   */
  public static Pattern sClustersForRename = null;

  public UsersRenaming(UserOdbMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  /**
   * Returns the live list, so a visitor added here before the first renameUsers makes the list
   * non-empty and initDefaultVisitors is then skipped.
   */
  public ValueVisitorList getVisitors() {
    return fVisitors;
  }

  /**
   * The account visitor comes first, then one instance of each class in fRenameUserVisitor, made
   * through its no-argument constructor; a class that fails to instantiate is logged and left out.
   */
  public void initDefaultVisitors(final IUsersRenamingPlan pPlan) {
    RenameUserVisitor vAccountVisitor = new RenameUserAccount().setPlan(pPlan);
    fVisitors.add(vAccountVisitor);
    fDefaultVisitors.add(vAccountVisitor);
    for (Class<? extends RenameUserVisitor> vVisitorClass : fUserMgr.fRenameUserVisitor) {
      try {
        RenameUserVisitor vVisitor = vVisitorClass.newInstance().setPlan(pPlan);
        fVisitors.add(vVisitor);
        fDefaultVisitors.add(vVisitor);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
  
  @Override
  public void renameUsers(final IUsersRenamingPlan pRenamingPlan, Object... pOptions) {
    // Only one rename runs at a time for a given manager.
    synchronized(fUserMgr){
      IDatabase vDb = fUserMgr.fDbDriver.openThreadLocalDatabase();
      vDb.callInLock(new Callable<Void>() {
  
        @Override
        public Void call() throws Exception {
          // Visitors are created only on the first call. Later calls reuse them as long as the list
          // is not empty, and the default visitors are bound to the current call's plan.
          if(fVisitors.isEmpty()){
            initDefaultVisitors(pRenamingPlan);
          } else {
            for (RenameUserVisitor vVisitor : fDefaultVisitors) {
              vVisitor.setPlan(pRenamingPlan);
            }
          }
          Collection<? extends OCluster> vAllClusters = fUserMgr.fDbDriver.getStorage().getClusterInstances();
          for(OCluster vCluster : vAllClusters){
            if(sClustersForRename == null || sClustersForRename.matcher(vCluster.getName()).matches()){
              ORecordIteratorCluster<ORecordInternal<?>> vIt = vDb.browseCluster(vCluster.getName());
              long vStepsDone = 0;
              // With vInTrans set, records would be committed in batches: after record 100, 200
              // and so on, the transaction is committed and a new one begun. As set here, no
              // transaction is opened.
              boolean vInTrans = false;
              if(vInTrans) vDb.begin();
              try{
                while(vIt.hasNext()){
                  ORecordInternal<?> vRecord = vIt.next();
                  vRecord.unpin();
                  // gestion transaction 
                  vStepsDone++;
                  if(vInTrans && vStepsDone % 100 == 0){
                    vDb.commit();
                    vDb.begin();
                  }
  
                  if(vRecord instanceof IRecordStruct.IRecordStructInternal){
                    try{
                      IRecordStruct.IRecordStructInternal vCurrentRecord = (IRecordStruct.IRecordStructInternal) vRecord;
                      
                      // Visitors change values in place, which marks the record dirty.
                      vCurrentRecord.accept(fVisitors);
                        
                      // Unchanged records are not written back.
                      if(vRecord.isDirty()){
                        vDb.save(vRecord);
                      }
                    }catch(Exception e){
                      // A failing record is logged and the loop goes on with the next one.
                      LogMgr.publishException(e, "User renaming plan failed for record : "+vRecord.getIdentity() + ".");
                    }
                  }
                }
              }finally{
                if(vInTrans) vDb.commit();
              }
            }
          }
          // Runs after every selected cluster has been processed.
          fUserMgr.reload();
          return null;
        }
        
      }, true);
    }
  }
}
