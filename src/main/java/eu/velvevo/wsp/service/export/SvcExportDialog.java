/*
 * Builds a zip of workspace nodes in memory, then leaves it for download or posts it to a remote
 * target, keeping any failure as a message rather than throwing it. xExecuteDialog resolves the
 * workspace and each ref URI and checks the action's permission on each node. It then hands the
 * nodes to the recursive xAdd, which writes entries and descends into children, and the finished
 * bytes land in fZip. The param setters must run before execution. Afterwards getZip,
 * getSendResult and getError expose the outcome, and getDialogResult turns it into a batch result,
 * an exception or the sender.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports the nodes refUris of the workspace named by the param ("" or no refUris: the whole
 * workspace, its system spaces "~..." left out) as a zip: downloaded (default action), or sent by
 * SendTo to the target given as JSON body ({url, method, headerProps...} of SendRequest, overridden
 * by the paramTargetOverride of the service). Each item goes through the module of its type coded
 * {@link SvcExport#getCodeModuleExport} when it is an {@link IFacetExporter} (its absolute references
 * made relative to it), else as it is. scope, mode, link and the wsp meta/origin options are read
 * but not applied.
 */
public class SvcExportDialog extends SvcDialogBase {

  /**
   * Export is the default action returned by getDefaultCdAction, and it is the only action
   * constant here that carries this annotation.
   */
  @SafeCdAction
  public static final String CDACTION_Export = "Export";
  public static final String CDACTION_SendTo = "SendTo";

  /**
   * When null, the loop uses a single empty ref URI, which selects the root and so the whole
   * workspace.
   */
  protected List<String> fParamRefUris;
  protected String fParamScope;
  protected String fParamMode;
  protected String fParamFormat;
  protected String fParamLink;
  protected boolean fParamIncludeWspMeta;
  protected boolean fParamIncludeWspOrigin;
  protected String fParamForcedRefUriOrigin;
  protected String fParamDownloadFileName;
  /**
   * Copied before any override is applied, so the service's override never alters this map.
   */
  protected Map<String, Object> fParamTarget;

  /**
   * The three result fields are filled by xExecuteDialog and read afterwards through the getters
   * and getDialogResult.
   */
  protected byte[] fZip;
  protected HttpRespSimpleStatus fSendResult;
  protected ILogMsg fError;

  public SvcExportDialog(SvcExport pService) {
    super(pService);
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Any other action goes to the base dialog and leaves the export fields untouched.
    if (!CDACTION_Export.equals(vCdAction) && !CDACTION_SendTo.equals(vCdAction)) return super.xExecuteDialog();
    try {
      SvcExport vSvc = (SvcExport) fService;
      IHWorkspace vWsp = vSvc.getRepository(this).getWsp(getParam(), true);
      if (vWsp == null) throw new ScException("Workspace '" + getParam() + "' not found.");
      // The permission is chosen once per action and then checked against every resolved node
      // before anything of it is written.
      IPermission vPerm = CDACTION_SendTo.equals(vCdAction) ? SvcExport_Perms.SendTo : SvcExport_Perms.Export;
      ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
      try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
        ISrcNode vRoot = vWsp.findNodeByUri("");
        Set<String> vNames = new HashSet<>();
        // A null list becomes one empty ref URI, so an export without ref URIs takes the root
        // branch below.
        for (String vRefUri : fParamRefUris == null ? List.of("") : fParamRefUris) {
          ISrcNode vNode = vRefUri.isEmpty() ? vRoot : SrcFeatureIds.findNodeByRefUri(vRoot, vRefUri);
          // A negative content status counts as not found, just like a lookup that returns null.
          if (vNode == null || vNode.getContentStatus() < 0) throw new ScException("Node '" + vRefUri + "' not found.");
          ((IHWorkspace.IWorkspaceInternal) vWsp).checkPermission(vPerm, vNode);
          // The root is expanded into its children so that its own name never becomes a path
          // prefix. For another node, the first use of a name goes to the top of the zip. A later
          // node /a/b/c.xml with the same name gets the folder "a/b/" and the entry "a/b/c.xml".
          if (vNode == vRoot) {
            for (ISrcNode vChild : vRoot.listChildrenNodes(null)) if (!vChild.getContentName().startsWith("~")) xAdd(vZip, vChild, "");
          } else {
            // A node whose name is already taken at the top of the zip keeps its folder path.
            xAdd(vZip, vNode, vNames.add(vNode.getContentName()) ? "" : vNode.getSrcUri().substring(1, vNode.getSrcUri().lastIndexOf('/') + 1));
          }
        }
      }
      // The bytes are read only after the try block has closed the ZipOutputStream, which writes
      // the zip's central directory. Reading them inside the block would give an incomplete
      // archive.
      fZip = vBytes.toByteArray();
      // The zip is built first for both actions, so a SendTo with no target still fails only after
      // the export work is done.
      if (CDACTION_SendTo.equals(vCdAction)) {
        if (fParamTarget == null) throw new ScException("No target to send to.");
        if (vSvc.getSendContent() == null) throw new ScException("No service remoteContent to send with.");
        Map<String, Object> vParams = new HashMap<>(fParamTarget);
        if (vSvc.getParamTargetOverride() != null) SendRequest.overrideSendRequestMap(vParams, vSvc.getParamTargetOverride());
        // The send is given the zip's exact byte length and its content type, and the target's
        // answer is kept in fSendResult.
        fSendResult = vSvc.getSendContent().sendRequest(vParams, new BlobBytes(fZip, "application/zip"), "application/zip", fZip.length, this);
      }
    } catch (Exception e) {
      // Every failure, including an unknown workspace, node or target, ends here. The dialog still
      // returns normally, and getDialogResult rethrows the message only for a batch call.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /**
   * Recursively writes pNode under pFolder. Nodes with content status 1 become one entry, nodes
   * with status 2 are descended with their name plus "/", and any other status writes nothing. For
   * example, folder "a/" plus name "b.xml" gives the entry "a/b.xml". A status-2 node with no
   * children produces no entry.
   */
  protected void xAdd(ZipOutputStream pZip, ISrcNode pNode, String pFolder) throws Exception {
    String vPath = pFolder + pNode.getContentName();
    if (pNode.getContentStatus() == 1) {
      ISrcNode vExported = pNode;
      // Only IWspSrc nodes can carry an item; any other node is copied as it is.
      IItem vItem = pNode instanceof IWspSrc ? pNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE) : null;
      if (vItem != null && vItem.getItemType() != null) {
        // The module is looked up by the service's export code on the item's type. If that module
        // is not an IFacetExporter, the original node's content is written unchanged.
        IHModule vModule = vItem.getItemType().getModule(((SvcExport) fService).getCodeModuleExport(this));
        if (vModule instanceof IFacetExporter) vExported = ((IFacetExporter) vModule).exportItem(new ExportRenamingPlan((IWspSrc) pNode, false), (IWspSrc) pNode, null);
      }
      // The entry is opened only after the export has succeeded, so a failing exporter throws
      // before any entry is started.
      pZip.putNextEntry(new ZipEntry(vPath));
      try (InputStream vIn = vExported.newInputStream(true)) {
        vIn.transferTo(pZip);
      }
      pZip.closeEntry();
    } else if (pNode.getContentStatus() == 2) {
      for (ISrcNode vChild : pNode.listChildrenNodes(null)) xAdd(pZip, vChild, vPath + "/");
    }
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Export;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A params initializer declared in the exec frame takes precedence; otherwise SvcExportReader
    // fills the params.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExportReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Called from a batch (callDialog, no exec frame): a failure fails the task, else the status of
    // the target's answer.
    if (pExecFrame == null && fError != null) throw LogMgr.newException(fError);
    if (pExecFrame == null && fSendResult != null) return new SvcExportBatchResult(fSendResult);
    // With an exec frame, or in a batch where nothing was sent and nothing failed, the result is
    // the declared one or else SvcExportSender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExportSender.SINGLETON;
  }

  /** The zip made. */
  public byte[] getZip() {
    return fZip;
  }

  /** The answer of the target of SendTo. */
  public HttpRespSimpleStatus getSendResult() {
    return fSendResult;
  }

  public ILogMsg getError() {
    return fError;
  }

  public String getParamDownloadFileName() {
    return fParamDownloadFileName;
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamScope(String pScope) {
    fParamScope = pScope;
  }

  public void setParamMode(String pMode) {
    fParamMode = pMode;
  }

  public void setParamFormat(String pFormat) {
    fParamFormat = pFormat;
  }

  public void setParamLink(String pLink) {
    fParamLink = pLink;
  }

  public void setParamIncludeWspMeta(boolean pInclude) {
    fParamIncludeWspMeta = pInclude;
  }

  public void setParamIncludeWspOrigin(boolean pInclude) {
    fParamIncludeWspOrigin = pInclude;
  }

  public void setParamForcedRefUriOrigin(String pOrigin) {
    fParamForcedRefUriOrigin = pOrigin;
  }

  public void setParamDownloadFileName(String pName) {
    fParamDownloadFileName = pName;
  }

  public void setParamTarget(Map<String, Object> pTarget) {
    fParamTarget = pTarget;
  }
}
