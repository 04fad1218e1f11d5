/*
 * Runs a search request over a workspace and executes its child sub-sequence once for each result
 * row. initTask reads the attributes, and xStartElement collects the request, the
 * field-to-variable mappings and the sub-tasks. run copies the batch variables into the request
 * and iterates the rows. For each row it sets the mapped variables, the counter and the
 * _CurrentSrcUri/_CurrentWspCode context, then calls runSequence. Both context variables are saved
 * before the loop and restored afterwards, so enclosing tasks get their own values back.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Execute la sous séquence pour chacun des items trouvé par la requete.
 * 
 * Le context du batch est transmis et seuls les items trouvés par la requete sont communiqués au sous tâches via un task context initial comportant 2 variables :
 * - _CurrentWspCode le handler du wsp contenant le noeud
 * - _CurrentSrcUri (String) L'uri du noeud dans ce wsp.
 * 
 *   <applyOnRequest varCounter="@name" wspCode="@wspCode" haltOnError="@haltOnError" maxResult="@maxResult" errorOnMoreThanMaxResult="@errorOnMoreThanMaxResult" errorOnNoResult="@errorOnNoResult">
 *     <request/>
 *     <varFromSrcField var="..." field="..."/>
 *     # une ou plusieurs sous-tache(s) de type IBatchTask [0..n] (séquence)
 *   </applyOnRequest>
 *
 */
public class ApplyOnRequestTask extends SequenceTask {
  
  public static final String TAG_REQUEST = "request";
  public static final String TAG_VAR_FROM_SRCFIELD = "varFromSrcField";
  public static final String ATT_WSP_CODE = "wspCode";
  public static final String ATT_VAR_ITEM_COUNTER = "varCounter";
  public static final String ATT_MAX_RESULT = "maxResult";
  public static final String ATT_ERROR_ON_MORE_THAN_MAX_RESULT = "errorOnMoreThanMaxResult";// On previens si il y a dépassement.
  public static final String ATT_ERROR_ON_NO_RESULT = "errorOnNoResult";// Si pas de resultat dans la requete.
 

  protected String fWspCode;
  protected String fVarCounterCurrent;
  /**
   * No limit unless the maxResult attribute is present.
   */
  protected int fMaxResult = Integer.MAX_VALUE;
  protected boolean fErrorOnMoreThanMaxResult = true;
  protected boolean fErrorOnNoResult = true;
  /**
   * Maps a batch variable name to the source field copied into it for each row; null until a
   * varFromSrcField element is parsed.
   */
  protected Map<String, String> fVarsFromSrcFieldCurrent;

  // Trace Msg
  protected Set<String> fSrcUriList;

  protected RequestEditable fRequest;

  /**
   * Index of the current row, starting at 1; buildRichStatus reports it as the number of browsed
   * results.
   */
  protected int fCounter = 0;

  /**
   * Return <code>this</code>
   */
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fVarCounterCurrent  = pAtts.getValue(ATT_VAR_ITEM_COUNTER);
    // The three boolean options default to true; only a value that Options.isFalse accepts turns
    // one off.
    fHaltOnError = !Options.isFalse(pAtts.getValue("haltOnError"));
    if(pAtts.getValue(ATT_MAX_RESULT) != null) {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException out of initTask.
      fMaxResult = Integer.parseInt(pAtts.getValue(ATT_MAX_RESULT));
    }
    fErrorOnMoreThanMaxResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_MORE_THAN_MAX_RESULT));
    fErrorOnNoResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_NO_RESULT));
    return this;
  }


  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    /*
     * Gestion des sous tâches
     */
    if(pLocalName == TAG_REQUEST) {
      // The request element is passed to a RequestSaxHandler on the same XML reader, and the
      // request it builds becomes fRequest.
      RequestSaxHandler vHandler = new RequestSaxHandler();
      vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fRequest = vHandler.getRequest();
    } else if(pLocalName == TAG_VAR_FROM_SRCFIELD) {
      if(fVarsFromSrcFieldCurrent==null) { fVarsFromSrcFieldCurrent = new HashMap<>(); }
      // A repeated var name keeps the last field given.
      fVarsFromSrcFieldCurrent.put(pAttributes.getValue("var"), pAttributes.getValue("field"));
    } else {
      // Any other element is offered to the batch service as a sub-task; elements for which it
      // returns null are ignored.
      IBatchTask vTask = ((SvcBatch)fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
      if(vTask != null) {
        fSubTasks.add(vTask);
      }
    }
    return false;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

    // Saved only when sub-tasks exist, since only then does the loop overwrite these variables;
    // finally puts them back.
    BatchContext.VarValue vCurrentSrcUri = fSubTasks != null ? fBatchContext.getVariable(BatchWspContext.CURRENTSRCURI_VARNAME) : null;
    BatchContext.VarValue vCurrentWsp = fSubTasks != null ? fBatchContext.getVariable(BatchWspContext.CURRENTWSP_VARNAME) : null;

    try {
      checkRestrictions();
      String vWspCode = replaceVars(fWspCode, fBatchContext);
      IHWorkspace vWsp = ((BatchWspContext)fBatchContext).findWspHandler(vWspCode).getWspWaitMigr();
      // set context vars to request vars
      for(Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()) {
        // Every batch variable is copied into the request, so the search can refer to them.
        fRequest.setVariableValue(vVar.getKey(), vVar.getValue().getValue());
      }
      Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fRequest, vWsp.findNodeByUri(""));

      fSrcUriList = new HashSet<String>();

      // pour chaque result
      if(vResultIt.hasNext()) {
        // The loop stops after a failure when haltOnError is set, or once fMaxResult rows are
        // done: with maxResult 3 and 5 rows, rows 1 to 3 are processed and 2 remain.
        do {
          fCounter++;
          ISearchResultRow vResult = vResultIt.next();

          ISrcNode vSrcNode = vResult.getSrcNode();
          fSrcUriList.add(vSrcNode.getSrcUri());
          if(fVarsFromSrcFieldCurrent != null) {
            for(Map.Entry<String, String> vVarEntry : fVarsFromSrcFieldCurrent.entrySet()) {
              // Each mapped field of the current node is stored before the sub-tasks run, so they
              // can read it.
              fBatchContext.setVariable(vVarEntry.getKey(), SrcFeatureFields.getField(vSrcNode, vVarEntry.getValue()),false);
            }
          }
          if(fVarCounterCurrent != null) {
            // The variable name itself goes through substitution; its value is the row index, e.g.
            // 3 for the third result.
            fBatchContext.setVariable(replaceVars(fVarCounterCurrent, fBatchContext), Integer.valueOf(fCounter), false);
          }
          // After a failure with haltOnError false, later rows are still counted and mapped but
          // the sub-sequence does not run again.
          if(fSubTasks != null && vEndStatus != IBatchTask.StatusTask.Failed) { // execution des sous-tâches
            // update context
            fBatchContext.setVariable(BatchWspContext.CURRENTSRCURI_VARNAME, vSrcNode.getSrcUri(), false);
            fBatchContext.setVariable(BatchWspContext.CURRENTWSP_VARNAME, vWsp.getWspHandler(), false);
            // execution de la sous sequence
            vEndStatus = runSequence(vEndStatus);
          }
        } while(vResultIt.hasNext() && (!fHaltOnError || vEndStatus != IBatchTask.StatusTask.Failed) && fCounter < fMaxResult);
      }
      // Remaining rows mean the limit cut the search short; in the example above this raises an
      // error unless errorOnMoreThanMaxResult is false.
      if(vResultIt.hasNext() && fErrorOnMoreThanMaxResult) {
        throw LogMgr.newException("More result on request ! (max : %s)", fMaxResult);
      }
      if(fCounter == 0 && fErrorOnNoResult) {
        throw LogMgr.newException("No result on request !");
      }
    } catch(Exception e) {
      // Any exception, including the two raised above, marks the task Failed and keeps its message
      // for xWriteError.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if(sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
      if(fSubTasks != null) {
        // Restores the values saved before the try, whatever the outcome.
        fBatchContext.setVariable(BatchWspContext.CURRENTSRCURI_VARNAME, vCurrentSrcUri);
        fBatchContext.setVariable(BatchWspContext.CURRENTWSP_VARNAME, vCurrentWsp);
      }
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // fCounter is also the number of rows visited, even when the sub-sequence was skipped.
    pXmlWriter.writeAttribute("countBrowsedResult", String.valueOf(fCounter));
    pXmlWriter.writeEndOpenTag();
    if(fSrcUriList != null) {
      for(Iterator<String> vSrcUriListIt = fSrcUriList.iterator(); vSrcUriListIt.hasNext();) {
        pXmlWriter.writeTag("item", vSrcUriListIt.next());
      }
    }
    xWriteError(pXmlWriter);
    for(int i = 0, s = fSubTasks.size(); i < s; i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

}
