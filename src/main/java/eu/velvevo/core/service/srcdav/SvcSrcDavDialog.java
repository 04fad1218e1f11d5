package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespPropfind;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.core.webdav.WebdavConstant;
import eu.velvevo.core.webdav.WebdavDialogBase;
import eu.velvevo.core.webdav.WebdavResource;

import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

/**
 * WebDAV on the tree of a {@link SvcSrcDav}: GET, HEAD, Download, PUT, MKCOL, DELETE, COPY, MOVE and
 * PROPFIND (the properties resourcetype, displayname, getlastmodified and getcontentlength). The
 * paths are URIs of the tree: "/docs/a.txt"; "." and ".." segments are refused (403). Each action
 * asks its hasPermForXxx method, which allows everything here; a refusal answers 403.
 */
public class SvcSrcDavDialog extends WebdavDialogBase {

  /** Root of the tree served to this dialog, set by xLoadSource or xGetDst. */
  protected ISrcNode fRoot;

  /** Node of the request path, set by xLoadSource. */
  protected ISrcNode fSource;

  public SvcSrcDavDialog(IService pService) {
    super(pService);
  }

  @Override
  public SvcSrcDav getService() {
    return (SvcSrcDav) fService;
  }

  /**
   * Finds fSource, the node of the request path.
   *
   * @return its content status: -1 none, 1 file, 2 folder.
   */
  protected int xLoadSource() throws Exception {
    // The path is checked before the tree is touched. A missing path still gives a node, whose
    // status is -1.
    fSource = xGetRoot().findNodeByUri(xNormUri(fParamPathRes));
    return fSource.getContentStatus();
  }

  /** The node of a destination path (COPY, MOVE, MKCOL). */
  protected ISrcNode xGetDst(String pDstPath) throws Exception {
    return xGetRoot().findNodeByUri(xNormUri(pDstPath));
  }

  protected ISrcNode xGetRoot() throws Exception {
    // The root is asked for once per dialog, so the source, destination and parents are all looked
    // up in the same tree.
    if (fRoot == null) fRoot = getService().getSrcRoot(this);
    return fRoot;
  }

  /**
   * The URI of a path of the request: "" for the root, else "/" and the names, without a trailing
   * "/".
   */
  protected String xNormUri(String pPath) {
    // Examples: "docs/a.txt/" gives "/docs/a.txt", and "/" gives "". "/a//b", "/a/../b" and "a//"
    // are refused: split with -1 keeps empty names, including trailing ones.
    if (pPath == null) return "";
    String vUri = pPath.endsWith("/") ? pPath.substring(0, pPath.length() - 1) : pPath;
    if (vUri.isEmpty()) return "";
    if (vUri.charAt(0) != '/') vUri = "/" + vUri;
    for (String vName : vUri.substring(1).split("/", -1)) {
      if (vName.isEmpty() || vName.equals(".") || vName.equals("..")) throw new ScSecurityError("Path not allowed: " + pPath);
    }
    return vUri;
  }

  protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) {
    return true;
  }

  protected boolean hasPermForMkCol(ISrcNode pNode) {
    return true;
  }

  protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
    return true;
  }

  /** Writing the content of pNode, which exists (pNodeType 1) or not (-1). */
  protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) {
    return true;
  }

  protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) {
    return true;
  }

  /** pNode (of type pCurrentType, -1 if it does not exist) replaced by a node of type pTargetType. */
  protected boolean hasPermForWrite(ISrcNode pNode, int pCurrentType, int pTargetType) {
    return true;
  }

  @Override
  protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    int vStatus = xLoadSource();
    // A missing node answers the service's status (404 by default) before any permission check; a
    // folder answers 405 only after the read check.
    if (vStatus == -1) return xStatus(getService().getHttpCodeOnSrcStNone());
    if (!hasPermForRead(fSource, vStatus)) return xStatus(WebdavConstant.SC_FORBIDDEN);
    if (vStatus != 1) return xStatus(WebdavConstant.SC_METHOD_NOT_ALLOWED);
    HttpRespGet vResp = new HttpRespGet();
    vResp.setLength(fSource.getContentSize());
    vResp.setLastModifDate(fSource.getLastModif());
    String vType = fSource.getContentType();
    // The type comes from the node, else is guessed from the name, else is
    // application/octet-stream.
    if (vType == null) vType = URLConnection.guessContentTypeFromName(fSource.getContentName());
    vResp.setContentType(vType != null ? vType : "application/octet-stream");
    if (getCdAction() == CDACTION_Download) vResp.setDownloadNameFile(fSource.getContentName());
    // HEAD gets the headers only; the content is opened only when a body is sent.
    if (pWithBody) vResp.setInputStream(fSource.newInputStream(false));
    fDialogResult = vResp;
    return this;
  }

  @Override
  protected IDialog xDoPut() throws Exception {
    int vStatus = xLoadSource();
    // PUT on a folder or on the root (empty URI) answers 405.
    if (vStatus == 2 || fSource.getSrcUri().isEmpty()) return xStatus(WebdavConstant.SC_METHOD_NOT_ALLOWED);
    if (!hasPermForPut(fSource, vStatus)) return xStatus(WebdavConstant.SC_FORBIDDEN);
    // The stream is opened and closed even when the request has no body.
    try (OutputStream vOut = fSource.newOutputStream(true)) {
      if (fParamContent != null) StreamUtils.write(fParamContent, vOut);
    }
    // 201 when the node did not exist, 204 when it was replaced.
    return xStatus(vStatus == -1 ? WebdavConstant.SC_CREATED : WebdavConstant.SC_NO_CONTENT);
  }

  @Override
  protected IDialog xDoMkcol() throws Exception {
    ISrcNode vNode = xGetDst(fParamPathDest);
    // MKCOL on an existing node or on the root answers 405; a missing parent folder answers 409.
    if (vNode.getContentStatus() != -1 || vNode.getSrcUri().isEmpty()) return xStatus(WebdavConstant.SC_METHOD_NOT_ALLOWED);
    if (!xParentExists(vNode)) return xStatus(WebdavConstant.SC_CONFLICT);
    if (!hasPermForMkCol(vNode)) return xStatus(WebdavConstant.SC_FORBIDDEN);
    vNode.createAsFolder();
    return xStatus(WebdavConstant.SC_CREATED);
  }

  @Override
  protected IDialog xDoDelete() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(WebdavConstant.SC_NOT_FOUND);
    // The root is never deleted.
    if (fSource.getSrcUri().isEmpty() || !hasPermForRemove(fSource, vStatus)) return xStatus(WebdavConstant.SC_FORBIDDEN);
    fSource.removeSrc();
    return xStatus(WebdavConstant.SC_NO_CONTENT);
  }

  @Override
  protected IDialog xDoCopy() throws Exception {
    return xDoCopyMove(false);
  }

  @Override
  protected IDialog xDoMove() throws Exception {
    return xDoCopyMove(true);
  }

  /**
   * COPY or MOVE of the request node to the Destination: 201 when the destination is created, 204
   * when it is replaced (Overwrite not F, else 412), 409 when its parent folder is missing.
   */
  protected IDialog xDoCopyMove(boolean pMove) throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(WebdavConstant.SC_NOT_FOUND);
    if (fParamPathDest == null) return xStatus(WebdavConstant.SC_BAD_REQUEST);
    ISrcNode vDst = xGetDst(fParamPathDest);
    int vDstStatus = vDst.getContentStatus();
    // Refused: the root as destination, moving the root, and a destination equal to or under the
    // source (e.g. "/a" to "/a/b").
    if (vDst.getSrcUri().isEmpty() || (pMove && fSource.getSrcUri().isEmpty()) || SrcFeatureUris.isAncestorOrSameUri(fSource.getSrcUri(), vDst.getSrcUri()))
      return xStatus(WebdavConstant.SC_FORBIDDEN);
    // Overwrite F with an existing destination answers 412 before the parent is checked.
    if (vDstStatus != -1 && !fParamOverwrite) return xStatus(WebdavConstant.SC_PRECONDITION_FAILED);
    if (!xParentExists(vDst)) return xStatus(WebdavConstant.SC_CONFLICT);
    // A move asks one permission; a copy needs read on the source and write on the destination,
    // which takes the source's type.
    if (pMove ? !hasPermForMove(fSource, vStatus, vDst, vDstStatus) : !hasPermForRead(fSource, vStatus) || !hasPermForWrite(vDst, vDstStatus, vStatus))
      return xStatus(WebdavConstant.SC_FORBIDDEN);
    if (pMove) SrcFeatureCopyMove.move(fSource, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
    else SrcFeatureCopyMove.copy(fSource, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
    return xStatus(vDstStatus == -1 ? WebdavConstant.SC_CREATED : WebdavConstant.SC_NO_CONTENT);
  }

  @Override
  protected IDialog xDoPropfindAll() throws Exception {
    return xDoPropfind(false, null);
  }

  @Override
  protected IDialog xDoPropfindName() throws Exception {
    return xDoPropfind(true, null);
  }

  @Override
  protected IDialog xDoPropfindFilter() throws Exception {
    return xDoPropfind(false, fParamProps);
  }

  /**
   * The request node and, for a folder, its descendants down to the depth asked for.
   *
   * @param pProps the properties to list, null for all.
   */
  protected IDialog xDoPropfind(boolean pOnlyNames, List<String> pProps) throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(getService().getHttpCodeOnSrcStNone());
    if (!hasPermForRead(fSource, vStatus)) return xStatus(WebdavConstant.SC_FORBIDDEN);
    HttpRespPropfind vResp = new HttpRespPropfind();
    vResp.setOnlyNames(pOnlyNames);
    xAddResources(vResp, fSource, vStatus, fParamDepth, pProps);
    fDialogResult = vResp;
    return this;
  }

  protected void xAddResources(HttpRespPropfind pResp, ISrcNode pNode, int pStatus, int pDepth, List<String> pProps) throws Exception {
    pResp.addResource(xNewResource(pNode, pStatus, pProps));
    // Files stop here. Depth drops by one per level, so depth 0 lists the node only. Missing or
    // unreadable children are left out silently.
    if (pStatus != 2 || pDepth <= 0) return;
    for (ISrcNode vChild : pNode.listChildrenNodes(null)) {
      int vChildStatus = vChild.getContentStatus();
      if (vChildStatus != -1 && hasPermForRead(vChild, vChildStatus)) xAddResources(pResp, vChild, vChildStatus, pDepth - 1, pProps);
    }
  }

  protected WebdavResource xNewResource(ISrcNode pNode, int pStatus, List<String> pProps) {
    String vRoot = fParamRootUrl != null ? fParamRootUrl : "";
    // Folders get a trailing "/" in their href, after the root URL of the request.
    String vPath = vRoot + pNode.getSrcUri() + (pStatus == 2 ? "/" : "");
    String vType = pStatus == 2 ? "collection" : "";
    String vName = pNode.getContentName();
    long vLastModif = pNode.getLastModif();
    // A negative last modification means no date.
    Date vModif = vLastModif >= 0 ? new Date(vLastModif) : null;
    long vLength = pStatus == 1 ? pNode.getContentSize() : -1;
    // In a filtered PROPFIND, properties not asked for are null (length -1), so they are not
    // listed.
    if (pProps != null) {
      if (!pProps.contains(WebdavConstant.DAVPROPERTY_RESOURCETYPE)) vType = null;
      if (!pProps.contains(WebdavConstant.DAVPROPERTY_DISPLAYNAME)) vName = null;
      if (!pProps.contains(WebdavConstant.DAVPROPERTY_GETLASTMODIFIED)) vModif = null;
      if (!pProps.contains(WebdavConstant.DAVPROPERTY_GETCONTENTLENGTH)) vLength = -1;
    }
    return new WebdavResource(vPath, vName, vType, null, vModif, vLength);
  }

  /** true when the parent of pNode is the root or an existing folder. */
  protected boolean xParentExists(ISrcNode pNode) throws Exception {
    String vParentUri = SrcFeatureUris.extractParentUri(pNode.getSrcUri());
    // A null or empty parent URI means the node is directly under the root, which always counts as
    // existing.
    return vParentUri == null || vParentUri.isEmpty() || xGetRoot().findNodeByUri(vParentUri).getContentStatus() == 2;
  }

  /** Sets the answer of the dialog to a status (an error from 400). */
  protected IDialog xStatus(int pStatus) {
    // From 400 the answer is an error response; below 400 it is a bare status.
    fDialogResult = pStatus >= 400 ? new HttpRespError(pStatus) : new HttpRespSimpleStatus(pStatus);
    return this;
  }
}
