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

/**
 * This task can be used to extract the value of a field of a {@link ISrcNode}.
 * It will create a variable to hold it. optionaly it can be a string created from a regexp pattern extraction. 
 * see {@link ISrcNode}
 * 
 */
public class ExtractSrcNodeFieldTask extends SequenceTask {

	/** Attribute for the wspCode : use to find the {@link IHWorkspace}*/
	public static final String ATT_WSP_CODE = "wspCode";
	
	/** Attribute for the refItem uri : use to find the node into the wsp*/
	public static final String ATT_ITEM_REFURI = "itemUri";
	
	/** Attribute for the key of the srcfield to extract*/
	public static final String ATT_FIELD_KEY = "extractKey";
	
	/** Attribute for the name of the variable to create*/
	public static final String ATT_VAR_CREATED = "createVar";
	
	/** Attribute for the failure policy when the field is null*/
	public static final String ATT_FAILED_IF_NULL = "failedIfNull";
	
	/** Pattern to extact the first group of using pattern before setting the variable value ({@link Pattern#compile(String)})*/
	public static final String ATT_REGEXP_EXTRACT = "extractRegExp";
	
	/** Pattern to match and replace any match with the {@link #ATT_REGEXP_REPLACEREPLACEMENT} attribute.*/
	public static final String ATT_REGEXP_REPLACEPATTERN = "replacePattern";
	
	/** The replaement to apply, can use backreference ({@link Pattern#compile(String)})*/
	public static final String ATT_REGEXP_REPLACEREPLACEMENT = "replaceReplacement";
	
	/** The code of the workspace holding the item*/
	protected String fWspCode;
	
	/** The item for the where to extract field*/
	protected String fItemRefUri;
	
	/** The key of the field to extract*/
	protected String fFieldKey;
	
	/** The name of the variable that will hold the value*/
	protected String fVarToCreate;
	
	/** Fail the task if the value is null*/
	protected boolean fFailedIfNull;
	
	/** indicate if the field has been created*/
	protected boolean fHasCreateVar = false;
	
	/**If set defined the pattern to study*/
	protected Pattern fExtractPattern = null;
	
	/**If set defined the pattern to replace*/
	protected Pattern fReplacePattern = null;
	
	/**The replacement used with the replace pattern*/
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
		if(vRegExpExtract != null){
			// Patterns are compiled once here, so an invalid expression throws
			// PatternSyntaxException at init rather than at run. When both patterns are set,
			// extraction takes precedence over replacement.
			fExtractPattern = Pattern.compile(vRegExpExtract);
		}
		
		String vRegExpReplace = pAtts.getValue(ATT_REGEXP_REPLACEPATTERN);
		if(vRegExpReplace != null){
			fReplacePattern = Pattern.compile(vRegExpReplace);
		}
		
		String vReplacement = pAtts.getValue(ATT_REGEXP_REPLACEREPLACEMENT);
		if(vReplacement != null){
			fReplaceReplacement = vReplacement;
		}
		
		return this;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		try{
			checkRestrictions();
			
			// Extract value
			Object vResult = resolveValue();
			
			// With failedIfNull, a null value marks the task Failed with no error message and no
			// variable. Otherwise the variable is created even when its value is null.
			if(vResult == null && fFailedIfNull){
				vEndStatus = IBatchTask.StatusTask.Failed;
			}else{
				fBatchContext.setVariable(replaceVars(fVarToCreate, fBatchContext), vResult , true);
				fHasCreateVar = true;
			}


		}catch (Exception e) {
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if(sTraceBatchErrors.isEnabled()){
				LogMgr.publishMessage(fErrorMsg);
			}
			
		} finally {
			xSetStatus(vEndStatus);
		}
		
	}
	
	/**
	 * Resolve the value to return from the location defined by attribute {@value #ATT_ITEM_REFURI}.
	 * apply possible extraction and replacement defined by {@value #ATT_REGEXP_EXTRACT} or {@value #ATT_REGEXP_REPLACEPATTERN}
	 * @return the expected value or null
	 * @throws Exception an {@link Exception} is thrown in case of error.
	 */
	public Object resolveValue() throws Exception{
		String vWspCode = replaceVars(fWspCode, fBatchContext);
		IHWorkspace vWsp = ((BatchWspContext) fBatchContext).findWspHandler(vWspCode).getWsp();
		// Variables in the item uri are replaced before findRootItemUri resolves it.
		String vRefUri = ((BatchWspContext) fBatchContext).findRootItemUri(replaceVars(fItemRefUri, fBatchContext));
		ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);
		Object vField = SrcFeatureFields.getField(vNode, fFieldKey);
		if(vField == null) return null;
		String vValue = vField.toString();
		
		// try extract value	
		if(fExtractPattern != null){
			Matcher vMatch = fExtractPattern.matcher(vValue);
			// find() takes the first occurrence anywhere in the value, not a full match. The
			// pattern must have a group 1. Example: "v(\d+)" on "rev v12" returns "12". No match
			// returns null.
			if(vMatch.find()){
				return vMatch.group(1);
			}else{
				return null;
			}
		}else if(fReplacePattern != null){
			if(vValue != null){
				Matcher vMatch = fReplacePattern.matcher(vValue);
				// replaceAll replaces every match, and the replacement may use $n backreferences.
				// Example: pattern "-" with "_" turns "a-b-c" into "a_b_c".
				return vMatch.replaceAll(fReplaceReplacement);
			}else{
				return null;
			}
		}else{
			return vValue;
		}
	}

	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId);
		pXmlWriter.writeAttribute("status", getStatus().name());
		// This writes the variable name as declared, before variable replacement.
		pXmlWriter.writeAttribute("varToCreate", fVarToCreate);
		pXmlWriter.writeAttribute("hasCreateVar", String.valueOf(fHasCreateVar));
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);
		for (int i = 0, s = fSubTasks.size(); i < s; i++) {
			fSubTasks.get(i).buildRichStatus(pXmlWriter);
		}
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}
}
