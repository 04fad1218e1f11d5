/*
 * Defines a batch task that creates a workspace from a root workspace type plus optional options,
 * then optionally runs nested sub-tasks against it. While the task's XML is parsed, xStartElement
 * resolves each type or option element into a definition through the pack manager, and the
 * createParams children go to a XON sub-handler whose loaded map xEndElement keeps. run then loads
 * the root type and its options from the repository and creates the workspace with the
 * variable-substituted parameters. It stores the new code in a batch variable and, when sub-tasks
 * exist, exposes the workspace as _CurrentWspCode only while they run. buildRichStatus reports the
 * status, the created code and each sub-task's status.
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

public class CreateWspTask extends SequenceTask {
  public static final String TAG_CREATEWSP       = "createWsp";
  public static final String ATT_VAR_CREATED_WSP_CODE = "varCreatedWspCode";
  public static final String TAG_CREATEPARAMS = "createParams";
  
  /**
   * Parses the children of createParams as XON; it is re-initialized on the current reader each
   * time that element opens.
   */
  protected XonParser.XonSaxHandler fSubHandler          = new XonParser.XonSaxHandler();
  
  /**
   * Name of the batch variable that receives the created workspace code; variables inside the name
   * are resolved at run time, and null means no variable is set.
   */
  protected String fVarCreatedWsp = null;
  
  protected Map<String, Object> fCreateParams = null;
  
  /**
   * Ordered definitions: index 0 is the root type and later entries are options; stays null until
   * the first type element is parsed.
   */
  protected List<IWspTypeDef> fWspTypeDef = null;
  
  /**
   * Set only once creation succeeds; buildRichStatus reads it to report the created code.
   */
  protected IWspDefinition fWspDefCreated;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fVarCreatedWsp = pAtts.getValue(ATT_VAR_CREATED_WSP_CODE);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Opening createParams hands parsing of its children to the XON handler; the resulting map is
    // collected when the element closes.
    if(pLocalName == TAG_CREATEPARAMS) {
      fSubHandler.initSaxHandlerForChildren(getXMLReader());
    } else if(pLocalName == "wspTypeDef" || pLocalName == "wspOptionDef" || pLocalName == "wspType" || pLocalName == "wspOption") {
      String vKey = pAttributes.getValue("key");
      if(vKey == null) {
        throw new ScException("WspTypeDef key not defined.");
      }
      String vVersion = pAttributes.getValue("version");
      ScVersion vMaxVersion;
      ScVersion vMinVersion;
      // A single version attribute pins both bounds, e.g. version 2.1 gives min = max = 2.1;
      // otherwise each bound is built from its own minVersion or maxVersion attribute.
      if(vVersion != null) {
        vMaxVersion = new ScVersion(vVersion);
        vMinVersion = vMaxVersion;
      } else {
        vMaxVersion = new ScVersion(pAttributes.getValue("maxVersion"));
        vMinVersion = new ScVersion(pAttributes.getValue("minVersion"));
      }
      String vLang = pAttributes.getValue("lang");
        
      // The lookup uses the repository of the dialog that initialized the task, so an unknown key
      // or a misplaced option fails during parsing, before run.
      IPackMgr vPack = ((SvcBatchWsp)fInitDialog.getService()).getRepository(fInitDialog).getPackMgr();
      IWspTypeDef vWspTypeDef = vPack.findWspTypeDef(vKey, vLang, vMaxVersion, vMinVersion, false);
      if(vWspTypeDef == null) {
        throw LogMgr.newException("WspTypeDef %s does not exist.", vKey);
      }
      // The first declared definition is the root wsp type, the following ones are its options.
      if(fWspTypeDef == null) {
        fWspTypeDef = new ArrayList<>();
        if(vWspTypeDef.isOption()) {
          throw LogMgr.newException("WspTypeDef %s is an option, not a WspType root definition.", vKey);
        }
        fWspTypeDef.add(vWspTypeDef);
      } else {
        if(!vWspTypeDef.isOption()) {
          throw LogMgr.newException("WspTypeDef %s is not an option, but a WspType root definition.", vKey);
        }
        fWspTypeDef.add(vWspTypeDef);
      }
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return false;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(pLocalName == TAG_CREATEPARAMS) {
      // The XON result is cast to a map, so a top level that is not a map throws a
      // ClassCastException here.
      fCreateParams = (Map<String, Object>)fSubHandler.getLoadedObject();
    }
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // Saves the caller's _CurrentWspCode only when sub-tasks will overwrite it, so the finally
    // block can put it back.
    BatchContext.VarValue vCurrentWsp = (fSubTasks != null)?fBatchContext.getVariable("_CurrentWspCode"):null;
    try {
      checkRestrictions();
      try {
        // With no type element declared, the task fails with this message instead of a null
        // pointer.
        if(fWspTypeDef == null) {
          throw LogMgr.newException("No wspTypeDef declared");
        }
        IWspTypeDef vWspTypeDef = fWspTypeDef.get(0);
        IRepository vRepos = ((BatchWspContext)fBatchContext).getRepository();
        WspType vWspType = WspType.loadWspType(vRepos, vWspTypeDef);
        // Options start at index 1; the options list is created on the loaded type when absent,
        // and each option goes through the same loader and is cast to WspOption.
        for(int i = 1; i < fWspTypeDef.size(); i++) {
          IWspTypeDef vWspOptionDef = fWspTypeDef.get(i);
          if(vWspType.getOptions() == null) {
            vWspType.setOptions(new ArrayList<WspOption>());
          }
          vWspType.getOptions().add((WspOption)WspType.loadWspType(vRepos, vWspOptionDef));
        }
        // Variables are replaced at every depth of the parameter map before it is passed to the
        // workspace provider.
        fWspDefCreated = vRepos.getWspProvider().createWsp((Map<String, Object>)deepReplaceVarsInJson(fCreateParams, fBatchContext), vWspType);
        
        if(fVarCreatedWsp != null) {
          // The variable name itself is substituted first, so it may be built from other batch
          // variables.
          fBatchContext.setVariable(replaceVars(fVarCreatedWsp, fBatchContext), fWspDefCreated.getWspCode(), true);
        }
        if(fSubTasks != null) {
          // Sub-tasks receive a workspace handler object under _CurrentWspCode, not the plain code
          // string stored above.
          fBatchContext.setVariable("_CurrentWspCode", vRepos.getWspHandler(fWspDefCreated.getWspCode(), true), false);
        }
      } catch(Exception e) {
        vEndStatus = IBatchTask.StatusTask.Failed;
        fErrorMsg = LogMgr.getMessage(e);
        if(sTraceBatchErrors.isEnabled()) {
          LogMgr.publishMessage(fErrorMsg);
        }
      }
      // Sub-tasks run only if creation succeeded; runSequence takes the current status and returns
      // the final one.
      if(vEndStatus != IBatchTask.StatusTask.Failed && fSubTasks != null) {
        vEndStatus = runSequence(vEndStatus);
      }
    } finally {
      // Restores the saved _CurrentWspCode even when creation or a sub-task throws, so enclosing
      // tasks keep their own workspace.
      xSetStatus(vEndStatus);
      if(fSubTasks != null) {
        fBatchContext.setVariable("_CurrentWspCode", vCurrentWsp);
      }
    }
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // wspCodeCreated appears only after a successful creation.
    if(fWspDefCreated != null) {
      pXmlWriter.writeAttribute("wspCodeCreated", fWspDefCreated.getWspCode());
    }
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    if(fSubTasks != null) {
      for(int i = 0; i < fSubTasks.size(); i++) {
        fSubTasks.get(i).buildRichStatus(pXmlWriter);
      }
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

}
