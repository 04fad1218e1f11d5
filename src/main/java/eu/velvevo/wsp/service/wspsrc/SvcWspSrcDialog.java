/*
 * Runs one node action on a workspace per dialog. xExecuteDialog looks up the workspace named by
 * the param and resolves every target through findNode, which checks the action's permission on
 * the node's roles. It then performs the action and stores the outcome in fSrcNode or fSrcNodes.
 * The setters fill the param fields before execution, and getParamsInitializer and getDialogResult
 * choose the default reader and sender. Any exception is caught into fException and fError, so
 * outside the actions handed to the superclass the dialog itself is returned for the getters to
 * report.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbAirSrcNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Actions on the nodes of the workspace named by the param (nodes given by refUri, ids or uris):
 * <ul>
 * <li>GetSrc: the node refUri, or the nodes refUris (sent as fields, stream... see the sender).</li>
 * <li>PutSrc: writes the body into refUri.</li>
 * <li>CopyTo / MoveTo: copies / moves the nodes refUris into the folder refUri (options
 * {ifExists:"fail"|"replace"|"merge"}, fail by default); answers the new uris.</li>
 * <li>Rename: renames refUri to the name refUris[0]; Duplicate: copies refUri to the uri refUris[0]
 * (both fail if the target exists).</li>
 * <li>Delete: removes refUri and the nodes refUris.</li>
 * <li>SetSpecifiedRoles: options {account:{allowedRoles:[...], deniedRoles:[...]}} on refUri.</li>
 * <li>UpdateFields: options {field: value} on refUri (nodes having updatable fields only).</li>
 * <li>CreateAirItem (database workspaces): a new air item named by options {contentName: ...}, the body as
 * content (a folder with asFolder=true); answers the node "/~air/&lt;scId&gt;/&lt;name&gt;".</li>
 * <li>MoveToAir (database workspaces): takes the nodes refUris out of the tree; answers their air nodes.</li>
 * <li>UpdateCidEndPoints: not available.</li>
 * </ul>
 * A failure is kept as the error of the dialog (answered 500).
 */
public class SvcWspSrcDialog extends SvcDialogBase {

  /**
   * GetSrc is also the action used when none is given, through getDefaultCdAction.
   */
  @SafeCdAction
  public static final String CDACTION_GetSrc = "GetSrc";

  /**
   * Request params, set through the setters before execution. fParamRefUri is the single target or
   * the destination folder; fParamRefUris is the node list, or for Rename and Duplicate the target
   * in its first entry.
   */
  protected String fParamRefUri;
  protected List<String> fParamRefUris;
  /**
   * Holds ifExists for CopyTo/MoveTo, account role maps for SetSpecifiedRoles, field values for
   * UpdateFields and contentName for CreateAirItem.
   */
  protected Map<String, Object> fParamOptions;
  protected InputStream fParamStream;

  /**
   * fSrcNode is set by GetSrc with refUri, PutSrc, Rename, Duplicate, SetSpecifiedRoles,
   * UpdateFields and CreateAirItem. fSrcNodes is set by GetSrc with refUris, CopyTo, MoveTo and
   * MoveToAir. Delete sets neither.
   */
  protected IHWorkspace.IWorkspaceInternal fWorkspace;
  protected ISrcNode fSrcNode;
  protected List<ISrcNode> fSrcNodes;
  /**
   * Set only by the catch in xExecuteDialog; fError is the log message built from fException.
   */
  protected Throwable fException;
  protected ILogMsg fError;

  public SvcWspSrcDialog(SvcWspSrc pService) {
    super(pService);
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try {
      // The param is the workspace code. A null lookup becomes a ScException, so it ends in fError
      // like any other failure.
      fWorkspace = (IHWorkspace.IWorkspaceInternal) ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
      if (fWorkspace == null) throw new ScException("Workspace '" + getParam() + "' not found.");
      // The empty uri gives the root, from which every uri and id below is resolved.
      ISrcNode vRoot = fWorkspace.findNodeByUri("");
      switch (vCdAction) {
      case CDACTION_GetSrc:
        // With refUri a single node is answered. Otherwise the list follows refUris in order, and
        // is empty if refUris is absent.
        if (fParamRefUri != null) {
          fSrcNode = findNode(vRoot, fParamRefUri, SvcWspSrc_Perms.GetSrc);
        } else {
          fSrcNodes = new ArrayList<>();
          for (String vRefUri : refUris()) {
            ISrcNode vNode = findNode(vRoot, vRefUri, SvcWspSrc_Perms.GetSrc);
            // A node found with a negative content status is added as null, so the list keeps one
            // slot per refUri, in the same order.
            fSrcNodes.add(vNode != null && vNode.getContentStatus() >= 0 ? vNode : null);
          }
        }
        break;
      case "PutSrc":
        fSrcNode = findNode(vRoot, fParamRefUri, SvcWspSrc_Perms.PutSrc);
        // findNode accepts a node that does not exist yet, so the body may be written to a new
        // uri.
        SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
        break;
      case "CopyTo":
      case "MoveTo": {
        boolean vMove = vCdAction.equals("MoveTo");
        ISrcNode vFolder = findNode(vRoot, fParamRefUri, vMove ? SvcWspSrc_Perms.MoveTo : SvcWspSrc_Perms.CopyTo);
        // Any ifExists other than "replace" or "merge", including no options or a non-string
        // value, falls back to ITEB_FAIL_MOVE.
        Object vIfExists = fParamOptions != null ? fParamOptions.get("ifExists") : null;
        SrcFeatureCopyMove.IIfTargetExistBehavior vIteb = "replace".equals(vIfExists) ? SrcFeatureCopyMove.ITEB_REPLACE
            : "merge".equals(vIfExists) ? SrcFeatureCopyMove.ITEB_MERGE : SrcFeatureCopyMove.ITEB_FAIL_MOVE;
        fSrcNodes = new ArrayList<>();
        for (String vRefUri : refUris()) {
          // Each source needs the same permission as the folder. Nodes are handled one by one in
          // refUris order, so an exception stops the loop with the earlier nodes already copied or
          // moved.
          ISrcNode vFrom = findNode(vRoot, vRefUri, vMove ? SvcWspSrc_Perms.MoveTo : SvcWspSrc_Perms.CopyTo);
          // The target keeps the source's name under the folder: folder "/a" and source "/b/x.xml"
          // give "/a/x.xml".
          ISrcNode vTo = vRoot.findNodeByUri(vFolder.getSrcUri() + "/" + vFrom.getContentName());
          if (vMove) SrcFeatureCopyMove.move(vFrom, vTo, vIteb);
          else SrcFeatureCopyMove.copy(vFrom, vTo, vIteb);
          // The target is looked up again after the operation, so the answer holds the node as it
          // now stands.
          fSrcNodes.add(vRoot.findNodeByUri(vTo.getSrcUri()));
        }
        break;
      }
      case "Rename":
      case "Duplicate": {
        boolean vRename = vCdAction.equals("Rename");
        ISrcNode vFrom = findNode(vRoot, fParamRefUri, vRename ? SvcWspSrc_Perms.Rename : SvcWspSrc_Perms.Duplicate);
        // refUris[0] is the new name for Rename and the full target uri for Duplicate.
        if (fParamRefUris == null || fParamRefUris.isEmpty()) throw new ScException("No target given in refUris.");
        String vTarget = fParamRefUris.get(0);
        if (vRename) {
          if (vTarget.indexOf('/') >= 0) throw new ScException("Invalid name '" + vTarget + "'.");
          // A rename stays in the same parent: renaming "/docs/a.xml" to "b.xml" targets
          // "/docs/b.xml". A name containing '/' is refused before this point.
          vTarget = SrcFeatureUris.extractParentUri(vFrom.getSrcUri()) + "/" + vTarget;
        } else {
          // The target's parent is resolved only to check the Duplicate permission there and to
          // fail if it is not found; the result is not kept.
          findNode(vRoot, SrcFeatureUris.extractParentUri(vTarget), SvcWspSrc_Perms.Duplicate);
        }
        ISrcNode vTo = vRoot.findNodeByUri(vTarget);
        if (vRename) SrcFeatureCopyMove.move(vFrom, vTo, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
        else SrcFeatureCopyMove.copy(vFrom, vTo, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
        // Looked up again after the move or copy, so fSrcNode is the new node rather than the
        // source.
        fSrcNode = vRoot.findNodeByUri(vTarget);
        break;
      }
      case "Delete": {
        // Copied so that refUri can be put first without changing fParamRefUris. Each node is
        // checked and removed before the next one is resolved.
        List<String> vUris = new ArrayList<>(refUris());
        if (fParamRefUri != null) vUris.add(0, fParamRefUri);
        for (String vRefUri : vUris) {
          ISrcNode vNode = findNode(vRoot, vRefUri, SvcWspSrc_Perms.Delete);
          // A node whose content status is negative is skipped without error.
          if (vNode.getContentStatus() >= 0) vNode.removeSrc();
        }
        break;
      }
      case "SetSpecifiedRoles": {
        fSrcNode = findNode(vRoot, fParamRefUri, SvcWspSrc_Perms.SetSpecifiedRoles);
        IRolesSpecifier vSpecifier = fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
        if (vSpecifier == null) throw new ScException("No roles may be specified on '" + fParamRefUri + "'.");
        if (fParamOptions != null) {
          for (Map.Entry<String, Object> vEntry : fParamOptions.entrySet()) {
            // Each option key is passed as the account, and its value must be a map; any other
            // value throws ClassCastException, which the outer catch records. A missing
            // allowedRoles or deniedRoles list becomes an empty list.
            Map<?, ?> vRoles = (Map<?, ?>) vEntry.getValue();
            vSpecifier.setAllowedRoles(vEntry.getKey(), roles(vRoles.get("allowedRoles")));
            vSpecifier.setDeniedRoles(vEntry.getKey(), roles(vRoles.get("deniedRoles")));
          }
        }
        // Saved once, after all accounts are set, even when no options were given.
        vSpecifier.saveRolesSpecif();
        break;
      }
      case "UpdateFields": {
        fSrcNode = findNode(vRoot, fParamRefUri, SvcWspSrc_Perms.UpdateFields);
        IFieldsUpdaterAspect vUpdater = fSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
        if (vUpdater == null) throw new ScException("The fields of '" + fParamRefUri + "' may not be updated.");
        // The sequence is start, then each updateField, then end. On any exception
        // cancelUpdateFields runs and the exception is rethrown, so it still reaches fError.
        vUpdater.startUpdateFields();
        try {
          if (fParamOptions != null) for (Map.Entry<String, Object> vEntry : fParamOptions.entrySet()) vUpdater.updateField(vEntry.getKey(), vEntry.getValue());
          vUpdater.endUpdateFields();
        } catch (Exception e) {
          vUpdater.cancelUpdateFields();
          throw e;
        }
        break;
      }
      case "CreateAirItem": {
        // The root is resolved here only to check the CreateAirItem permission on it, and this
        // happens before the workspace type is checked.
        findNode(vRoot, "", SvcWspSrc_Perms.CreateAirItem);
        if (!(fWorkspace.getWspDefinition() instanceof OdbWspDefinition)) throw new ScException("Action '" + vCdAction + "' is not available on the workspace '" + getParam() + "'.");
        Object vName = fParamOptions != null ? fParamOptions.get("contentName") : null;
        // contentName and the body may each be null and are then passed as null; a body is first
        // read fully into memory. The returned uri is resolved from the root for the answer.
        String vUri = ((OdbWspDefinition) fWorkspace.getWspDefinition()).createAirNode(vName != null ? vName.toString() : null, fParamStream != null ? fParamStream.readAllBytes() : null);
        fSrcNode = vRoot.findNodeByUri(vUri);
        break;
      }
      case "MoveToAir": {
        fSrcNodes = new ArrayList<>();
        // Two passes: every refUri is resolved and validated first, so one refused node stops the
        // action before any node is moved.
        List<StatelessSrcNode> vNodes = new ArrayList<>();
        for (String vRefUri : refUris()) {
          ISrcNode vFound = findNode(vRoot, vRefUri, SvcWspSrc_Perms.MoveToAir);
          StatelessSrcNode vNode = vFound.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
          if (vNode == null) throw new ScException("Action '" + vCdAction + "' is not available on the workspace '" + getParam() + "'.");
          if (vFound.getContentStatus() < 0 || vNode.getNodeLnkParent() == null || vFound.getSrcUri().startsWith("/~") || vNode.getWspDef() != fWorkspace.getWspDefinition()) {
            throw new ScException("Node '" + vRefUri + "' can not be moved to the air.");
          }
          vNodes.add(vNode);
        }
        for (StatelessSrcNode vNode : vNodes) {
          // The uri is read before moveToAir, so the node's old place in the tree can be refreshed
          // afterwards.
          String vUri = vNode.getSrcUri();
          // The master value returned by moveToAir builds the air uri, which is resolved from the
          // root for the answer.
          fSrcNodes.add(vRoot.findNodeByUri(OdbAirSrcNode.buildSpecialSrcUriAirNode(vNode.moveToAir().getMasterValue())));
          fWorkspace.refreshUri(vUri);
        }
        break;
      }
      case "UpdateCidEndPoints":
        // Always refused by this dialog, whatever the workspace.
        throw new ScException("Action '" + vCdAction + "' is not available on the workspace '" + getParam() + "'.");
      default:
        // The superclass result is returned as is, while its exceptions are still caught below.
        return super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Fields set before the failure keep their values, for example a partly filled fSrcNodes.
      fException = e;
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /** The node pRefUri (an id or an uri, existing or not); refused (403) if its roles refuse pPerm. */
  protected ISrcNode findNode(ISrcNode pRoot, String pRefUri, IPermission pPerm) {
    if (pRefUri == null) throw new ScException("No refUri given.");
    // A ref that SrcFeatureIds recognizes as an id is looked up by id; any other ref is looked up
    // as a uri from the root.
    ISrcNode vNode = SrcFeatureIds.isSrcId(pRefUri) ? SrcFeatureIds.findNodeById(pRoot, pRefUri) : pRoot.findNodeByUri(pRefUri);
    // The permission is checked before the null test. Only an explicit FALSE refuses, so a null
    // answer from hasPermission lets the action through.
    if (vNode != null && Boolean.FALSE.equals(fWorkspace.getExtPoints().hasPermission(pPerm, SrcFeatureRoles.getRoles(vNode)))) {
      throw new ScSecurityError("Permission '" + pPerm.getName() + "' refused on '" + pRefUri + "'.");
    }
    // A missing node raises a ScException, so callers never receive null.
    if (vNode == null) throw new ScException("Node '" + pRefUri + "' not found.");
    return vNode;
  }

  protected List<String> refUris() {
    // Never null: an absent refUris acts as an empty list.
    return fParamRefUris != null ? fParamRefUris : Collections.emptyList();
  }

  protected static List<String> roles(Object pValue) {
    List<String> vRoles = new ArrayList<>();
    // A non-list value, including null, gives an empty list. Each role is turned into a string,
    // and a null role becomes "null".
    if (pValue instanceof List) for (Object vRole : (List<?>) pValue) vRoles.add(String.valueOf(vRole));
    return vRoles;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetSrc;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame wins; otherwise the shared reader singleton is used.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Likewise, a declared sender wins over the shared sender singleton.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcSender.SINGLETON;
  }

  public IHWorkspace.IWorkspaceInternal getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  public Throwable getException() {
    return fException;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  /**
   * The setters only store values; xExecuteDialog reads them, so they must be called before it.
   */
  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamOptions(Map<String, Object> pOptions) {
    fParamOptions = pOptions;
  }

  public void setParamStream(InputStream pStream) {
    fParamStream = pStream;
  }
}
