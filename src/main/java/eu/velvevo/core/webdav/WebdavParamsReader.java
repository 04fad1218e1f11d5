package eu.velvevo.core.webdav;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a WebDAV request into a {@link WebdavDialogBase}: the HTTP method gives the cdAction (GET
 * with the query parameter cdaction=Download gives Download; PROPFIND gives PROPFIND_ALL,
 * PROPFIND_NAME or PROPFIND_FILTER after its body), the path after the service is the resource,
 * the headers Depth, Destination and Overwrite, and the body of a PUT is the content. For MKCOL, the
 * collection to create is also the destination.
 */
public class WebdavParamsReader extends ReaderParamsBase {

  public static final WebdavParamsReader SINGLETON = new WebdavParamsReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    WebdavDialogBase vDialog = (WebdavDialogBase) pDialog;
    String vPathRes = pResidualPath != null ? pResidualPath : "";
    vDialog.setParamPathRes(vPathRes);
    // Path of the service on the server (not encoded): the request path without the resource path.
    String vPathInfo = pRequest.getPathInfo();
    String vRoot = pRequest.getContextPath() + pRequest.getServletPath();
    // E.g. context "/a", servlet "/u", path info "/dav/d/b.txt" and resource "/d/b.txt" give the
    // root "/a/u/dav". If the path info does not end with the resource path, the root is the
    // context plus the servlet path.
    if (vPathInfo != null && vPathInfo.endsWith(vPathRes)) vRoot += vPathInfo.substring(0, vPathInfo.length() - vPathRes.length());
    vDialog.setParamRootUrl(vRoot);

    String vDepth = pRequest.getHeader(WebdavConstant.HEAD_DEPTH);
    // No Depth header, or "infinity", sets nothing; a value that is not an integer makes parseInt
    // throw.
    if (vDepth != null && !vDepth.equalsIgnoreCase("infinity")) vDialog.setParamDepth(Integer.parseInt(vDepth.trim()));
    // True unless the header holds the false value, in any case; a missing header also gives true.
    vDialog.setParamOverwrite(!WebdavConstant.HEAD_OVERWRITE_FALSE.equalsIgnoreCase(pRequest.getHeader(WebdavConstant.HEAD_OVERWRITE)));
    String vDest = pRequest.getHeader(WebdavConstant.HEAD_DESTINATION);
    if (vDest != null) vDialog.setParamPathDest(xPathInService(vDest, vRoot));

    String vMethod = pRequest.getMethod();
    switch (vMethod) {
    case WebdavConstant.METHOD_GET:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_Download.equals(pRequest.getParameter("cdaction")) ? WebdavDialogBase.CDACTION_Download : WebdavDialogBase.CDACTION_GET);
      break;
    case WebdavConstant.METHOD_HEAD:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_HEAD);
      break;
    case WebdavConstant.METHOD_PUT:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_PUT);
      // The body is passed as the open request stream; it is not read here.
      vDialog.setParamContent(pRequest.getInputStream());
      break;
    case WebdavConstant.METHOD_PROPFIND:
      xReadPropfind(vDialog, pRequest.getInputStream());
      break;
    case WebdavConstant.METHOD_MKCOL:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_MKCOL);
      // Overrides any Destination header read above: for MKCOL the destination is the resource
      // path itself.
      vDialog.setParamPathDest(vPathRes);
      break;
    case WebdavConstant.METHOD_DELETE:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_DELETE);
      break;
    case WebdavConstant.METHOD_COPY:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_COPY);
      break;
    case WebdavConstant.METHOD_MOVE:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_MOVE);
      break;
    case WebdavConstant.METHOD_PROPPATCH:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_PROPPATCH);
      break;
    case WebdavConstant.METHOD_LOCK:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_LOCK);
      break;
    case WebdavConstant.METHOD_UNLOCK:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_UNLOCK);
      break;
    case WebdavConstant.METHOD_OPTIONS:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_OPTIONS);
      break;
    case WebdavConstant.METHOD_TRACE:
      vDialog.setCdAction(WebdavDialogBase.CDACTION_TRACE);
      break;
    default:
      // Not a WebDAV method: the dialog's own cdActions.
      vDialog.setCdAction(pRequest.getParameter("cdaction"));
      vDialog.setParam(pRequest.getParameter("param"));
    }
  }

  /** The cdAction and the parameters fully come from the request. */
  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }

  /**
   * The path of a Destination header (a URL or an absolute path) inside the service whose path is
   * pRoot: "http://host/a/u/dav/d/b.txt" gives "/d/b.txt" for the root "/a/u/dav"; null when it is
   * not in the service.
   */
  protected String xPathInService(String pDestination, String pRoot) {
    String vPath;
    try {
      // URI.create throws IllegalArgumentException on a malformed value; getPath gives the decoded
      // path, for a full URL or an absolute path alike.
      vPath = URI.create(pDestination).getPath();
    } catch (IllegalArgumentException e) {
      return null;
    }
    if (vPath == null || !vPath.startsWith(pRoot)) return null;
    vPath = vPath.substring(pRoot.length());
    // The rest must start a segment: with the root "/a/u/dav", "/a/u/dav2/x" leaves "2/x" and
    // gives null. An empty rest is the root itself.
    return vPath.isEmpty() || vPath.charAt(0) == '/' ? vPath : null;
  }

  /**
   * PROPFIND: no body or allprop gives PROPFIND_ALL, propname PROPFIND_NAME, prop PROPFIND_FILTER
   * with the local names of the properties asked for.
   */
  protected void xReadPropfind(WebdavDialogBase pDialog, InputStream pBody) throws Exception {
    // Set first, so an empty body, or one with only allprop or unknown children, keeps
    // PROPFIND_ALL.
    pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_ALL);
    byte[] vBody = pBody.readAllBytes();
    if (vBody.length == 0) return;
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // A body with a DOCTYPE makes parse throw, so no DTD is ever read.
    vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element vRoot = vFactory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(vBody)).getDocumentElement();
    for (Node vChild = vRoot.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() != Node.ELEMENT_NODE) continue;
      // Only local names are compared; namespaces are not checked. When several children match,
      // the last one sets the cdAction.
      String vName = vChild.getLocalName();
      if ("propname".equals(vName)) {
        pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_NAME);
      } else if ("prop".equals(vName)) {
        List<String> vProps = new ArrayList<>();
        for (Node vProp = vChild.getFirstChild(); vProp != null; vProp = vProp.getNextSibling()) {
          if (vProp.getNodeType() == Node.ELEMENT_NODE) vProps.add(vProp.getLocalName());
        }
        pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_FILTER);
        pDialog.setParamProps(vProps);
      }
    }
  }
}
