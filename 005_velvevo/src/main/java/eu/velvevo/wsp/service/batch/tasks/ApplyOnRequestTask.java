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
 * 
 * A batch task that apply a sequence of task to ITEM of a wsp node by a search request.
 * 
 */
public class ApplyOnRequestTask extends SequenceTask {
	
	/** The request to apply*/
	public static final String TAG_REQUEST = "request";
	
	/** Set of variable to create from features and medata of the result */
	public static final String TAG_VAR_FROM_SRCFIELD = "varFromSrcField";
	
	/** The wsp to apply the request on.*/
	public static final String ATT_WSP_CODE = "wspCode";
	
	/** The variable of the result counter*/
	public static final String ATT_VAR_ITEM_COUNTER = "varCounter";
	
	/** Max number of results browsed*/
	public static final String ATT_MAX_RESULT = "maxResult";
	
	/** If the request returns more than maxResult results throws an error (true by default)*/
	public static final String ATT_ERROR_ON_MORE_THAN_MAX_RESULT = "errorOnMoreThanMaxResult";
	
	/** If function returns no result throws an error (true by default)*/
	public static final String ATT_ERROR_ON_NO_RESULT = "errorOnNoResult";
	
	/** The workspace on which to apply the task*/
	protected String fWspCode;
	
	/** The name of the variable holding the result counter*/
	protected String fVarCounterCurrent;
	
	/** Max results to be returned by the function */
	protected int fMaxResult = Integer.MAX_VALUE;
	
	/** If function returns more than max result*/
	protected boolean fErrorOnMoreThanMaxResult = true;
	
	/** If function returns no result*/
	protected boolean fErrorOnNoResult = true;
	
	/** Name of the variable to create and items field to extract into it*/
	protected Map<String, String> fVarsFromSrcFieldCurrent;
	
	/** List of SrcUri extracted by the function */
	protected Set<String> fSrcUriList;
	
	/** The request to apply */
	protected RequestEditable fRequest;
	
	/** The number of result browsed in this task*/
	protected int fCounter = 0;
	
	/**
	 * Does not call super.initTask, so it stores the task definition, dialog and haltOnError
	 * itself. haltOnError and both error flags are true unless their attribute is explicitly
	 * false. maxResult stays Integer.MAX_VALUE when absent, and a non-numeric value throws
	 * NumberFormatException.
	 */
	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		fWspCode = pAtts.getValue(ATT_WSP_CODE);
		fVarCounterCurrent = pAtts.getValue(ATT_VAR_ITEM_COUNTER);
		fHaltOnError = !Options.isFalse(pAtts.getValue("haltOnError"));
		if(pAtts.getValue(ATT_MAX_RESULT) != null) fMaxResult = Integer.parseInt(pAtts.getValue(ATT_MAX_RESULT));
		fErrorOnMoreThanMaxResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_MORE_THAN_MAX_RESULT));
		fErrorOnNoResult = !Options.isFalse(pAtts.getValue(ATT_ERROR_ON_NO_RESULT));
		return this;
	}
	
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if(pLocalName == TAG_REQUEST){
			RequestSaxHandler vHandler = new RequestSaxHandler();
			vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
			fRequest = vHandler.getRequest();
		}else if(pLocalName == TAG_VAR_FROM_SRCFIELD){
			if(fVarsFromSrcFieldCurrent == null) fVarsFromSrcFieldCurrent = new HashMap<String, String>();
			// The map keeps one field per variable, so a repeated var name replaces the earlier
			// field.
			fVarsFromSrcFieldCurrent.put(pAttributes.getValue("var"), pAttributes.getValue("field"));
		}else{
			// Any other child element is delegated to the service as a sub task. A null return
			// means no task was created, so nothing is added.
			IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
			if (vTask != null) {
				fSubTasks.add(vTask);
			}
		}
		return false;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		// The previous values of the two current-item variables are saved before the loop
		// overwrites them. The finally block restores them so that enclosing tasks see their own
		// values again.
		BatchContext.VarValue vCurrentSrcUri = (fSubTasks != null) ? fBatchContext.getVariable("_CurrrentSrcUri") : null;
		BatchContext.VarValue vCurrentWsp = (fSubTasks != null) ? fBatchContext.getVariable("_CurrrentWsp") : null;
		try{
			checkRestrictions();
			String vWspCode = replaceVars(fWspCode, fBatchContext);
			IHWorkspace vWsp = ((BatchWspContext)fBatchContext).findWspHandler(vWspCode).getWspWaitMigr();
			// Every batch variable is pushed into the request before the search runs, so the
			// request can refer to any of them.
			for(Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()){
				fRequest.setVariableValue(vVar.getKey(), vVar.getValue().getValue());
			}
			Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fRequest, vWsp.findNodeByUri(""));
			fSrcUriList = new HashSet<>();
			if(vResultIt.hasNext()){
				do{
					// The counter is 1-based: the first browsed result sets the counter variable
					// to 1.
					fCounter++;
					ISrcNode vSrcNode = vResultIt.next().getSrcNode();
					fSrcUriList.add(vSrcNode.getSrcUri());
			
					if(fVarsFromSrcFieldCurrent != null){
						for(Map.Entry<String, String> vVarEntry : fVarsFromSrcFieldCurrent.entrySet()){
							fBatchContext.setVariable(vVarEntry.getKey(), SrcFeatureFields.getField(vSrcNode,vVarEntry.getValue()), false);
						}
					}
					
					if(fVarCounterCurrent != null){
						fBatchContext.setVariable(replaceVars(fVarCounterCurrent, fBatchContext), Integer.valueOf(fCounter), false);
					}
					
					// When haltOnError is false, results after a failed sub sequence are still
					// counted and recorded. No sub tasks run for them.
					if (fSubTasks != null && vEndStatus != IBatchTask.StatusTask.Failed) {
						fBatchContext.setVariable("_CurrrentSrcUri", vSrcNode.getSrcUri(), false);
						fBatchContext.setVariable("_CurrrentWsp", vWsp.getWspHandler(), false);
						vEndStatus = runSequence(vEndStatus);
					}
				}while(vResultIt.hasNext() && (!fHaltOnError || (vEndStatus != IBatchTask.StatusTask.Failed)) && fCounter < fMaxResult);
			}
			// This is checked after the loop. In the 10-of-25 example the task fails even though
			// 10 items were already processed. fCounter is 0 only when the search returned
			// nothing.
			if(vResultIt.hasNext() && fErrorOnMoreThanMaxResult){
				throw LogMgr.newException("More result on request ! (max : %s)", fMaxResult);
			}else if(fCounter == 0 && fErrorOnNoResult){
				throw LogMgr.newException("No result on request !");
			}
		

		} catch (Exception e) {
			// Any exception, including the two limit errors, becomes a Failed status. Its message
			// is kept for the rich status instead of being propagated.
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if(sTraceBatchErrors.isEnabled()){
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			xSetStatus(vEndStatus);
			if (fSubTasks != null){
				fBatchContext.setVariable("_CurrrentSrcUri", vCurrentSrcUri);
				fBatchContext.setVariable("_CurrrentWsp", vCurrentWsp);
			}
		}
	}
	
	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId);
		pXmlWriter.writeAttribute("status", getStatus().name());
		pXmlWriter.writeAttribute("countBrowsedResult", String.valueOf(fCounter));
		pXmlWriter.writeEndOpenTag();
		// fSrcUriList is null until run starts. It is a HashSet, so the items are not in result
		// order and duplicate URIs appear once.
		if(fSrcUriList != null){
			Iterator<String> vSrcUriListIt = fSrcUriList.iterator();
			while(vSrcUriListIt.hasNext()){
				pXmlWriter.writeTag("item",vSrcUriListIt.next());
			}
		}
		xWriteError(pXmlWriter);
		for (int i = 0, s = fSubTasks.size(); i < s; i++) {
			fSubTasks.get(i).buildRichStatus(pXmlWriter);
		}
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}
}
