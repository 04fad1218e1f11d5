/*
 * SAX sub-loader for the servlet execution frame's config. On executionFrame it reuses the
 * universe's frame with that code if it is an ExecFrameHttpServlet, or else creates and registers
 * a new one, then applies URL attributes after replaceSystemProps. A connector element names a
 * loader class in its type attribute; that class is instantiated, bound to the current frame and
 * context, given the element, and its loaded object is set on the frame. Connector and csrfGuard
 * elements need an earlier executionFrame element to have set fExecFrame.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * SubLoader de config Universe, adapté à la config du ExecFrameHttpServlet.
 */
public class ExecFrameHttpServletLoader extends UniverseSubLoaderBase {

  public static final String TAG_authConnector = "authConnector";
  
  public static final String TAG_requestConnector = "requestConnector";

  
  protected ExecFrameHttpServlet fExecFrame = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Local names are compared by reference with the literals and constants, which requires the
    // parser to supply interned strings.
    if (pLocalName == "executionFrame") {
      String vCode = pAttributes.getValue("code");
      IExecFrame vExecFrame = fUniverse.getExecFrame(vCode);
      // If the code names no frame, or a frame of another type, a new one is created and added
      // under that code.
      if (vExecFrame != null && vExecFrame instanceof ExecFrameHttpServlet) {
        fExecFrame = (ExecFrameHttpServlet) vExecFrame;
      } else {
        fExecFrame = new ExecFrameHttpServlet(fUniverse, vCode);
        fUniverse.addExecFrame(fExecFrame);
      }
      // Urls
      try {
        String vVal = pAttributes.getValue("publicRootUrl");
        // publicRootUrl loses a trailing slash in its setter; the other URL values are stored as
        // given.
        if (vVal != null) fExecFrame.setPublicRootUrl(replaceSystemProps(vVal));
        vVal = pAttributes.getValue("domainUrl");
        if (vVal != null) fExecFrame.setDomainUrl(replaceSystemProps(vVal));
        vVal = pAttributes.getValue("webAppPath");
        if (vVal != null) fExecFrame.setWebAppPath(replaceSystemProps(vVal));
        vVal = pAttributes.getValue("servletServicePath");
        if (vVal != null) fExecFrame.setServletServicePath(replaceSystemProps(vVal));
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "ExecFrameHttpServlet init failed.");
      }
    } else if (pLocalName == TAG_requestConnector) {
      String vType = pAttributes.getValue("type");
      // The type must be a fully qualified class with a public no-arg constructor that extends
      // ExecFrameSubLoaderBase; the generic cast is unchecked.
      Class vClass = Class.forName(vType);
      // Instancie un sax handler et l'utilise
      ExecFrameSubLoaderBase<IHttpRequestConnector> vSaxHandler = (ExecFrameSubLoaderBase<IHttpRequestConnector>) vClass.newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      // The frame and context must be set before the handler takes over the element, and its
      // loaded object is read right after.
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fExecFrame.setHttpRequestConnector(vSaxHandler.getLoadedObject());
    } else if (pLocalName == TAG_authConnector) {
      String vType = pAttributes.getValue("type");
      Class vClass = Class.forName(vType);
      // Instancie un sax handler et l'utilise
      ExecFrameSubLoaderBase<IAuthConnector> vSaxHandler = (ExecFrameSubLoaderBase<IAuthConnector>) vClass.newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fExecFrame.setAuthConnector(vSaxHandler.getLoadedObject());
    } else if (pLocalName == "csrfGuard") {
      // With headerExist the guard checks that header exists; without it, any earlier guard is
      // removed.
      String vH = pAttributes.getValue("headerExist");
      if (vH != null) {
        fExecFrame.setCsrfGuard(new ExecFrameHttpServlet.CsrfGuardHeaderExist(vH));
      } else {
        fExecFrame.setCsrfGuard(null);
      }
    } else return false;
    return true;
  }
}
