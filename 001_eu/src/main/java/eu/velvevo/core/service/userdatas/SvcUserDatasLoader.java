/*
 * Builds or reuses a SvcUserDatas from XML: the root element picks the service by code, defaulting
 * to "userDatas", and child elements set the user manager service, the source system, websocket
 * dispatch settings and allowed URI patterns. A source element is parsed by a generic
 * source-system loader whose result is set on the service when that element ends. Other elements
 * go to the base loader.
 */
package eu.velvevo.core.service.userdatas;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class SvcUserDatasLoader extends SvcLoaderBase {

  protected ISrcSystemLoader fSrcSystemLoader;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode == null) {
        vCode = "userDatas";
      }
      IService vSvc = fUniverse.getService(vCode);
      // An instanceof test, so a subclass instance under the code is reused; only a new service
      // gets the no-content status, a reused one keeps its own.
      if (vSvc instanceof SvcUserDatas) {
        fCurrentService = (SvcUserDatas) vSvc;
      } else {
        fCurrentService = new SvcUserDatas();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        ((SvcUserDatas) fCurrentService).setHttpCodeOnSrcStNone(HttpServletResponse.SC_NO_CONTENT);
      }
    } else if (pLocalName == "userMgr") {
      getService().setSvcUserMgrCode(pAttributes.getValue("svcCd"));
    } else if ("source" == pLocalName) {
      fSrcSystemLoader = SrcSystemFactory.newGenericSourceSystemLoader(fCurrentService, getCurrentSrcNode(), fContext);
      fSrcSystemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else if (pLocalName == "dispatchEvents") {
      getService().setDispatchWsMsg(pAttributes.getValue("wsExecFrame"), pAttributes.getValue("liaiseSvc"));
    } else if (pLocalName == "uriAllowed") {
      // Each uriAllowed element adds one pattern, and one is enough to turn restriction on.
      getService().addUriAllowed(ObjectConverter.getPattern(pAttributes.getValue("pattern")));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The loader is cleared afterwards so a later source element starts from a new one.
    if ("source" == pLocalName && fSrcSystemLoader != null) {
      getService().setSrcSystem(fSrcSystemLoader.getSrcSystem());
      fSrcSystemLoader = null;
    }
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  protected SvcUserDatas getService() {
    return (SvcUserDatas) fCurrentService;
  }
}
