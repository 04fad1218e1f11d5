/*
 * Batch task that runs one named life-cycle transition on the root item of a workspace. initTask
 * captures the workspace code, the root item URI and the transition code, and rejects a missing
 * transition straight away; the transition code alone goes through variable substitution. run then
 * resolves the workspace, its life-cycle service, the root item and the transition, and executes
 * the transition with the init dialog. It records Finished or Failed, along with an error message.
 * buildRichStatus reports that status and message as XML.
 */
package eu.velvevo.wsp.lifecycle.batch;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.wsp.service.batch.tasks.BatchWspTaskBase;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;

import org.xml.sax.Attributes;

/**
 * Config : <<em>execLcTransition transition wspCode rootItemUri </em>>
 * <ul>
 * <li>transition : Code de la transition du cycle de vie devant être exécutée.</li>
 * </ul>
 */
public class ExecLcTransitionTask extends BatchWspTaskBase {
  
  /**
   * Static property of the task definition that names the workspace service; when it is unset or
   * empty, run falls back to lifeCycle.
   */
  public static final String CONFIG_LIFECYCLE_SVC = "lifeCycleSvc";
  public static final String ATT_TRANSITION = "transition";
  public static final String ATT_WSPCODE = "wspCode";
  public static final String ATT_ROOTITEMURI = "rootItemUri";

  protected String fTransition;
  protected String fWspCode;
  protected String fRootItemUri;
  
  
  @Override
  public FragmentSaxHandlerBase initTask( SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts ) {
   fTaskDef = pTaskDef;
   fInitDialog = pDialog;
   fWspCode = pAtts.getValue(ATT_WSPCODE);
   fRootItemUri = pAtts.getValue(ATT_ROOTITEMURI);
   // Only the transition goes through replaceVars; the workspace code and root URI are kept raw
   // and resolved later through the batch context in run.
   fTransition = replaceVars(pAtts.getValue(ATT_TRANSITION), fBatchContext);
   if (fTransition == null) throw LogMgr.newException("Transition not defined : %s", pAtts.getValue("transition"));     
    
   return this;
  }

  @Override
  public void run() {
    // Status stays Pending while the work runs and switches to the end status only in finally, so
    // any Exception below, including a failed cast, ends as Failed.
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();

      IWspHandler vWspHandler = ((BatchWspContext)fBatchContext).findWspHandler(fWspCode);
      IHWorkspace vWsp = vWspHandler.getWspWaitMigr();
      String vLifecycleSvcCd = fTaskDef.getStaticProps(CONFIG_LIFECYCLE_SVC);
      if(vLifecycleSvcCd == null || vLifecycleSvcCd.isEmpty()) {
        vLifecycleSvcCd = "lifeCycle";
      }        
      // A service of another class throws ClassCastException, which is caught below as a failure;
      // a missing service yields null and the explicit error.
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle)vWsp.getService(vLifecycleSvcCd);
      if(vSvc==null)  throw LogMgr.newException("LifeCycle Svc %s is unknown.",vLifecycleSvcCd); 
   
      String vRootItemUri = ((BatchWspContext)fBatchContext).findRootItemUri(fRootItemUri);
      // The root item URI from the batch context is treated as a path and resolved from the
      // workspace root node into a source URI.
      String vUri = SrcFeaturePaths.findUriByPath(vWsp.findNodeByUri(""), vRootItemUri, "", false);
      IItemDef vItem = vWsp.hGetItemDef(vUri);
      
      
      if(vItem == null) {
        throw new Exception("Root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
      }
      // On recherche la transition par son nom.
      ILcTransition vTransition = vSvc.getLifeCycle().getTransition(vItem.getSrcNode(), fTransition, fInitDialog);
       if (vTransition == null) {
        // State and item signature are read only to build the diagnostic message; the signature is
        // null when the node has no item definition aspect.
        String vState = SrcFeatureLifeCycle.getLcState(vItem.getSrcNode());
        IItemDef vItemDef = vItem.getSrcNode().getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        String vSgn = vItemDef != null ? vItemDef.getSignature() : null;
        throw LogMgr.newException(
          "Life cycle transition '"+fTransition+"'"
          +" not found for '"+vItem.getSrcUri()+"'."
          +" Current state : '"+vState+"'."
          +" Item signature: '"+vSgn+"'.");
      }
      vTransition.executeTransition(vItem.getSrcNode(), fInitDialog);
    }
    catch (Exception e) { 
      vEndStatus = IBatchTask.StatusTask.Failed;
      // The message is always kept for the status report, and is published to the log only when
      // batch error tracing is enabled.
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }

  }

  @Override
  protected boolean xStartElement( String pUri, String pLocalName, String pQName, Attributes pAttributes ) throws Exception {
    return false;
  }



  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }


}
