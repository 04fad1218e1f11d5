/*
 * Defines a batch task that sets allowed and denied roles per account on one source node of a
 * workspace. While the task's XML is parsed, each allowRoles and denyRoles child element is kept
 * as an account and roles pair in its own list. run resolves the workspace and the node, applies
 * every allow pair and then every deny pair through the node's roles-specifier aspect, and saves
 * the specification. buildRichStatus writes an error element only when the task failed.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

public class SpecifyRolesTask extends BatchWspTaskBase {

  public static final String TAG_SPECIFY_ROLES   = "specifyRoles";
  public static final String  ATT_WSP_CODE = "wspCode";

  public static final String  ATT_SRC_URI     = "srcUri";

  public static final String TAG_ALLOW_ROLES = "allowRoles";
  public static final String TAG_DENY_ROLES  = "denyRoles";

  public static final String  ATT_ACCOUNT    = "account";
  public static final String  ATT_ROLES     = "roles";
  
  /**
   * Raw attribute values of one allowRoles or denyRoles element; variables in them are replaced
   * only in run, so they use the batch context values present at that time.
   */
  public static class SpecRoles {
    protected String fAccount;
    protected String fRoles;
  }
  
  protected String fWspCode      = null;
  protected String fSrcUri    = null;
  /**
   * Each list stays null until its first element is seen and keeps entries in document order.
   */
  protected List<SpecRoles> fAllowRoles = null;
  protected List<SpecRoles> fDenyRoles = null;
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fSrcUri = pAtts.getValue(ATT_SRC_URI);
    return this;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returns true for the two handled elements and false for any other element, which is not
    // recorded.
    if(pLocalName == TAG_ALLOW_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if(fAllowRoles == null) {
        fAllowRoles = new ArrayList<>();
      }
      fAllowRoles.add(vSpecRoles);
    } else if(pLocalName == TAG_DENY_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if(fDenyRoles == null) {
        fDenyRoles = new ArrayList<>();
      }
      fDenyRoles.add(vSpecRoles);
    } else {
      return false;
    }
    return true;
  }
  
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      // The workspace code is passed unresolved together with the batch context, whereas srcUri is
      // substituted here.
      IHWorkspace vWsp = findWspHandler(fWspCode, fBatchContext).getWsp();
      
      String vSrcUri = replaceVars(fSrcUri, fBatchContext);
      // When srcUri yields null, the node falls back to _CurrentSrcUri, and to the empty URI when
      // that variable is unset too.
      if(vSrcUri == null) {
        BatchContext.VarValue vVal = fBatchContext.getVariable("_CurrentSrcUri");
        if(vVal != null) {
          vSrcUri = vVal.getValueAsString();
        } else {
          vSrcUri = "";
        }
      }
      ISrcNode vNode = vWsp.findNodeByUri(vSrcUri);
      IRolesSpecifier vRoleSpecifier = vNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      try {
        if(fAllowRoles != null) {
          for(SpecRoles vSpecRole : fAllowRoles) {
            String vAccount = replaceVars(vSpecRole.fAccount, fBatchContext);
            String vRoles = replaceVars(vSpecRole.fRoles, fBatchContext);
            // ObjectConverter.getStringList splits the substituted roles text into the list given
            // for the account; all allow entries are applied before any deny entry.
            vRoleSpecifier.setAllowedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
          }
        }
        if(fDenyRoles != null) {
          for(SpecRoles vSpecRole : fDenyRoles) {
            String vAccount = replaceVars(vSpecRole.fAccount, fBatchContext);
            String vRoles = replaceVars(vSpecRole.fRoles, fBatchContext);
            vRoleSpecifier.setDeniedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
          }
        }
      } finally {
        // Saving in finally persists the entries already set even when a later pair throws; the
        // exception still reaches the outer catch and marks the task failed.
        vRoleSpecifier.saveRolesSpecif();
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
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // A task that did not fail is written as an empty element carrying only its id and status.
    if(fStatus == IBatchTask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

}
