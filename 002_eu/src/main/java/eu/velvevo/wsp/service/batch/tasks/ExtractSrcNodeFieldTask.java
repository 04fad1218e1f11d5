/*
 * Defines a batch task that reads one field of a source node in a workspace and stores it,
 * optionally reshaped by a regular expression, in a batch variable. initTask reads the workspace
 * code, item URI, field key, target variable and optional patterns from the task's attributes,
 * compiling the patterns once. run calls resolveValue, which walks from workspace to root item URI
 * to node to field and returns null at the first missing step. run then writes the result, or
 * fails when failedIfNull is set and the result is null. buildRichStatus reports the target
 * variable and whether it was written.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ExtractSrcNodeFieldTask extends SequenceTask {
  public static final String ATT_WSP_CODE = "wspCode";
  public static final String ATT_ITEM_REFURI = "itemUri";
  public static final String ATT_FIELD_KEY = "extractKey";
  public static final String ATT_VAR_CREATED = "createVar";
  public static final String ATT_FAILED_IF_NULL = "failedIfNull";
  
  public static final String ATT_REGEXP_EXTRACT = "extractRegExp";
  public static final String ATT_REGEXP_REPLACEPATTERN = "replacePattern";
  public static final String ATT_REGEXP_REPLACEREPLACEMENT = "replaceReplacement";

  protected String fWspCode;
  protected String fItemRefUri;
  protected String fFieldKey;
  protected String fVarToCreate;
  /**
   * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" enables it; an absent
   * attribute means false.
   */
  protected boolean fFailedIfNull;
  /**
   * Becomes true once the variable has been written, even when the written value is null.
   */
  protected boolean fHasCreateVar = false;
  
  protected Pattern fExtractPattern = null;
  protected Pattern fReplacePattern = null;
  /**
   * Defaults to empty, so a replacePattern given without replaceReplacement deletes every match.
   */
  protected String fReplaceReplacement = "";
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fItemRefUri = pAtts.getValue(ATT_ITEM_REFURI);
    fFieldKey = pAtts.getValue(ATT_FIELD_KEY);
    fVarToCreate = pAtts.getValue(ATT_VAR_CREATED);
    fFailedIfNull = Boolean.parseBoolean(pAtts.getValue(ATT_FAILED_IF_NULL));
    
    String vRegExpExtract = pAtts.getValue(ATT_REGEXP_EXTRACT);
    if(vRegExpExtract != null) {
      // Compiled during init, so an invalid expression throws while the task is being set up
      // rather than when it runs.
      fExtractPattern = Pattern.compile(vRegExpExtract);
    }
    String vRegExpReplace = pAtts.getValue(ATT_REGEXP_REPLACEPATTERN);
    if(vRegExpReplace != null) {
      fReplacePattern = Pattern.compile(vRegExpReplace);
    }
    String vReplacement = pAtts.getValue(ATT_REGEXP_REPLACEREPLACEMENT);
    if(vReplacement != null) {
      fReplaceReplacement = vReplacement;
    }
    
    return this;
  }
  
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      Object vResult = resolveValue();
      // A null result without failedIfNull still sets the variable, to null, and the task finishes
      // normally.
      if(vResult == null && fFailedIfNull) {
        vEndStatus = IBatchTask.StatusTask.Failed;
      } else {
        fBatchContext.setVariable(replaceVars(fVarToCreate, fBatchContext), vResult, true);
        fHasCreateVar = true;
      }
    } catch(Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if(sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
    }
  }
  
  public Object resolveValue() throws Exception {
    IHWorkspace vWsp;
    // Both the workspace code and the item URI may contain variables, which are substituted before
    // each lookup.
    vWsp = ((BatchWspContext)fBatchContext).findWspHandler(replaceVars(fWspCode, fBatchContext)).getWsp();
    if(vWsp == null) {
      return null;
    }
    
    String vRefUri = ((BatchWspContext)fBatchContext).findRootItemUri(replaceVars(fItemRefUri, fBatchContext));
    if(vRefUri == null) {
      return null;
    }
    
    // Searches from the node returned for the empty URI for the node whose reference URI matches
    // the resolved one.
    ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);
    if(vNode == null) {
      return null;
    }
    
    Object vValueObj = SrcFeatureFields.getField(vNode, fFieldKey);
    if(vValueObj == null) {
      return null;
    }
    // Field values of any type are turned into text before any pattern is applied.
    String vValue = vValueObj.toString();
    // Extraction wins over replacement when both are set: it returns capture group 1 of the first
    // match, e.g. v(\d+) on "doc-v12" gives "12", or null with no match; a pattern without a group
    // makes group(1) throw, which run reports as a failure.
    if(fExtractPattern != null) {
      Matcher vMatch = fExtractPattern.matcher(vValue);
      if(vMatch.find()) {
        return vMatch.group(1);
      } else {
        return  null;
      }
    } else if(fReplacePattern != null) {
      if(vValue != null) {
        // Replaces every match, e.g. pattern \s+ with replacement _ turns "a b  c" into "a_b_c"; $
        // references in the replacement refer to groups.
        return fReplacePattern.matcher(vValue).replaceAll(fReplaceReplacement);
      } else {
        return null;
      }
    } else {
      return vValue;
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeAttribute("varToCreate", fVarToCreate);
    pXmlWriter.writeAttribute("hasCreateVar", String.valueOf(fHasCreateVar));
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    for(int i = 0, s = fSubTasks.size(); i < s; i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

}
