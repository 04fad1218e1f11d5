/*
 * Creates a file or folder node in a workspace, then runs its child sub-sequence with
 * _CurrentSrcUri set to the new node. initTask reads the attributes. run resolves the workspace
 * and URI, creates the node and records its URI and id, optionally storing the id in a batch
 * variable. It restores the previous _CurrentSrcUri afterwards. buildRichStatus reports the
 * created URI and id followed by the sub-tasks' statuses.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import org.xml.sax.Attributes;

/**
 * Crée un noeud (fichier ou dossier).
 * 
 * <createSrcNode wspCode="@wspCode" srcUri="@srcUri" type="file|folder" varScIdCreated="@varName">
 *  # une ou plusieurs sous-tache(s) de type IBatchTask [0..n] (séquence)
 * </createSrcNode>
 */
public class CreateSrcNodeTask extends SequenceTask {
  
  public static final String TAG_CREATESRCNODE = "createSrcNode"; 
  
  public static final String ATT_WSP_CODE = "wspCode";
  public static final String ATT_VAR_SC_ID_CREATED = "varScIdCreated";
  public static final String ATT_SRC_URI = "srcUri";
  public static final String ATT_TYPE = "type";
  public static final String TYPE_FOLDER = "folder";
  public static final String TYPE_FILE = "file";
  
  protected String fWspCode;
  protected String fSrcUri;
  protected boolean fFolder;
  protected String fVarScIdCreated;
  
  /**
   * Set only once the node has been created, so buildRichStatus leaves these attributes out when
   * run failed earlier.
   */
  protected String fSrcUriCreated;
  protected String fScIdCreated;

  /**
   * Return <code>this</code>
   */
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fSrcUri = pAtts.getValue(ATT_SRC_URI);
    fVarScIdCreated = pAtts.getValue(ATT_VAR_SC_ID_CREATED);
    // Only the exact value "folder" creates a folder; any other type, or none, creates a file.
    fFolder = TYPE_FOLDER.equals(pAtts.getValue(ATT_TYPE));
    
    return this;
  }

  @Override
  public void run() {  
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    
    // Saved only when sub-tasks exist, because only then is the variable overwritten.
    BatchContext.VarValue vCurrentSrcUri = fSubTasks != null ? fBatchContext.getVariable(BatchWspContext.CURRENTSRCURI_VARNAME) : null;
    
    try {
      checkRestrictions();
      
      // The code is passed unsubstituted because findWspHandler substitutes it itself; a missing
      // wspCode selects the workspace of the enclosing task.
      IHWorkspace vWsp = ((BatchWspContext)fBatchContext).findWspHandler(fWspCode).getWsp();
      String vSrcUri = replaceVars(fSrcUri, fBatchContext);
      // A null URI after substitution is an error, so findNodeByUri is not called with it.
      if(vSrcUri == null) throw LogMgr.newException("No srcUri found.");
      
      ISrcNode vNode = vWsp.findNodeByUri(vSrcUri);
      if(fFolder) {
        vNode.createAsFolder();
      } else {
        vNode.createAsFile();
      }
      fSrcUriCreated = vNode.getSrcUri();
      fScIdCreated = SrcFeatureIds.getSrcId(vNode);
      if(fVarScIdCreated != null) {
        // The variable name is substituted first, so it can be built from other variables.
        fBatchContext.setVariable(replaceVars(fVarScIdCreated, fBatchContext), fScIdCreated, true);
      }
      
      // Sub-tasks see the new node as _CurrentSrcUri, while _CurrentWspCode keeps the value the
      // enclosing task set.
      if(fSubTasks != null && vEndStatus != IBatchTask.StatusTask.Failed) { // execution des sous-tâches
        // update context
        fBatchContext.setVariable(BatchWspContext.CURRENTSRCURI_VARNAME, fSrcUriCreated, false);
        // execution de la sous sequence
        vEndStatus = runSequence(vEndStatus);
      }
    } catch(Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if(sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
      if(fSubTasks != null) { // restore context
        // Restored even on failure, so enclosing tasks get their own URI back.
        fBatchContext.setVariable(BatchWspContext.CURRENTSRCURI_VARNAME, vCurrentSrcUri);
      }
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    if(fSrcUriCreated != null) {
      pXmlWriter.writeAttribute("srcUriCreated",fSrcUriCreated);
    }
    if(fScIdCreated != null) {
      pXmlWriter.writeAttribute("scIdCreated", fScIdCreated);
    }
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    // Each sub-task's status is nested inside this task's element, in the order the sub-tasks were
    // declared.
    for(int i = 0, s = fSubTasks.size(); i < s; i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
