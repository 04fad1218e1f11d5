/*
 * Creates a workspace from one root type definition plus any option definitions declared in the
 * task's XML, then runs nested tasks with that workspace as the current one. During parsing, the
 * createParams content is collected through a XON sub-handler. Each wspTypeDef or wspOptionDef
 * element is resolved through the repository's pack manager. run loads the type, attaches the
 * options, creates the workspace from the variable-substituted parameters, optionally stores its
 * code in a variable, then runs the sequence. buildRichStatus reports the created code and the
 * status of every sub-task.
 */
package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.wsp.service.batch.SvcBatchWsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 *
 * A task that creates a new workspace with the given wsp type definition and create param.<br>
 * It has a sub sequence task that will be run on the created workspace.
 *
 */
public class CreateWspTask extends SequenceTask {

	/** Tag for createWsp definition */
	public static final String TAG_CREATEWSP = "createWsp";

	/** Attribute for the key of the variable in witch the created wspcode is stored*/
	public static final String ATT_VAR_CREATED_WSP_CODE = "varCreatedWspCode";

	/** The tag holding the parameter for the creation*/
	public static final String TAG_CREATEPARAMS = "createParams";


	/** A handler to create json objects from  xon */
    protected XonParser.XonSaxHandler fSubHandler = new XonParser.XonSaxHandler();

    /** The name of the var to create to store the code of the created workspace */
	protected String fVarCreatedWsp = null;

	/** A map of object with the parameter for the workspace creation*/
	protected Map<String, Object> fCreateParams = null;

	/** The wspType root definition followed by its options*/
	protected List<IWspTypeDef> fWspTypeDef = null;

	/** The workspace definition of the created workspace*/
	protected IWspDefinition fWspDefCreated;

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		super.initTask(pTaskDef, pDialog, pAtts);
		// Only the raw name is kept here; variables inside it are replaced at run time, once the
		// workspace code is known.
		fVarCreatedWsp = pAtts.getValue(ATT_VAR_CREATED_WSP_CODE);
		return this;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_CREATEPARAMS) {
			// The children of createParams are parsed by the XON handler; the resulting object is
			// read back in xEndElement when the createParams element closes.
			fSubHandler.initSaxHandlerForChildren(getXMLReader());
		} else if (pLocalName == "wspTypeDef" || pLocalName == "wspOptionDef") {
			String vKey = pAttributes.getValue("key");
			if (vKey == null) throw new ScException("WspTypeDef key not defined.");
			String vVersion = pAttributes.getValue("version");
			ScVersion vMaxVersion, vMinVersion;
			// A single version attribute pins both bounds to the same value, so version 4.0 gives
			// min = max = 4.0; otherwise minVersion and maxVersion are read separately.
			if (vVersion != null) {
				vMaxVersion = new ScVersion(vVersion);
				vMinVersion = vMaxVersion;
			} else {
				vMaxVersion = new ScVersion(pAttributes.getValue("maxVersion"));
				vMinVersion = new ScVersion(pAttributes.getValue("minVersion"));
			}
			String vLang = pAttributes.getValue("lang");
			IPackMgr vPack = ((SvcBatchWsp) fInitDialog.getService()).getRepository(fInitDialog).getPackMgr();
			IWspTypeDef vWspTypeDef = vPack.findWspTypeDef(vKey, vLang, vMaxVersion, vMinVersion, false);
			if (vWspTypeDef == null) throw LogMgr.newException("WspTypeDef %s does not exist.", vKey);
			// The first resolved definition must be a root type and every later one must be an
			// option, so the root element has to come before any option element in the XML.
			if(fWspTypeDef == null){
				fWspTypeDef = new ArrayList<IWspTypeDef>();
				if (vWspTypeDef.isOption()) throw LogMgr.newException("WspTypeDef %s is an option, not a WspType root definition.", vKey);
				fWspTypeDef.add(vWspTypeDef);
			}else{
				if (!vWspTypeDef.isOption()) throw LogMgr.newException("WspTypeDef %s is not an option, but a WspType root definition.", vKey);
				fWspTypeDef.add(vWspTypeDef);
			}
		}else{
			// Any other element goes to the superclass handling.
			return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if(pLocalName == TAG_CREATEPARAMS){
			// The loaded object is cast to a map, so the createParams content is expected to be a
			// JSON object.
			fCreateParams = (Map<String, Object>)fSubHandler.getLoadedObject();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		// The previous current-workspace value is saved only when there are sub-tasks, and it is
		// restored in the finally block, so an outer task's value survives this task.
		BatchContext.VarValue vCurrentWsp = (fSubTasks != null) ? fBatchContext.getVariable("_CurrrentWsp") : null;
		try{
			checkRestrictions();
			// This inner try catches creation errors, so the sequence is skipped, the status
			// becomes Failed, and the outer finally still restores the variable.
			try {
				if (fWspTypeDef == null) throw LogMgr.newException("No wspTypeDef declared");

				// Index 0 holds the root type, as enforced while parsing.
				IWspTypeDef vWspTypeDef = fWspTypeDef.get(0);
				IRepository vRepos = ((BatchWspContext)fBatchContext).getRepository();

				// load the workspace type definition
				WspType vWspType = WspType.loadWspType(vRepos, vWspTypeDef);

				// load the wsp options
				for (int i = 1; i < fWspTypeDef.size(); i++) {
					// Entries from index 1 onward are options; the option list on the loaded type
					// is created lazily, on the first option.
					IWspTypeDef vWspOptionDef = fWspTypeDef.get(i);
					if(vWspType.getOptions() == null) vWspType.setOptions(new ArrayList<WspOption>());
					vWspType.getOptions().add((WspOption)WspType.loadWspType(vRepos, vWspOptionDef));
				}

				// create the workspace
				fWspDefCreated = vRepos.getWspProvider().createWsp((Map<String, Object>)deepReplaceVarsInJson(fCreateParams,fBatchContext), vWspType);

				// create the batch variable 
				if(fVarCreatedWsp != null) {
					fBatchContext.setVariable(replaceVars(fVarCreatedWsp, fBatchContext), fWspDefCreated.getWspCode(), true);
				}
				if(fSubTasks != null){
					// The created workspace becomes the current one for the sub-tasks run below.
					fBatchContext.setVariable("_CurrrentWsp", vRepos.getWspHandler(fWspDefCreated.getWspCode(), true), false);
				}
			} catch (Exception e) {
				vEndStatus = IBatchTask.StatusTask.Failed;
				fErrorMsg = LogMgr.getMessage(e);
				if(sTraceBatchErrors.isEnabled()){
					LogMgr.publishMessage(fErrorMsg);
				}
			}

			// Sub-tasks run only when the workspace was created without error.
			if(vEndStatus != IBatchTask.StatusTask.Failed && fSubTasks != null){
				vEndStatus = runSequence(vEndStatus);
			}

		} finally {
			xSetStatus(vEndStatus);
			if (fSubTasks != null)
				fBatchContext.setVariable("_CurrrentWsp", vCurrentWsp);
		}
	}

	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId);
		pXmlWriter.writeAttribute("status", getStatus().name());
		// The created code is written only once creation has succeeded, so a failed task reports
		// its status without a workspace code.
		if(fWspDefCreated != null)
		pXmlWriter.writeAttribute("wspCodeCreated", fWspDefCreated.getWspCode());
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);
		if (fSubTasks != null) {
			for (int i = 0; i < fSubTasks.size(); i++) {
				fSubTasks.get(i).buildRichStatus(pXmlWriter);
			}
		}
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}
}
