/*
 * Reads the execution-frame part of a universe XML configuration and applies it to an
 * ExecFrameHttpServlet. An executionFrame element selects or creates the frame by code and sets
 * its URL attributes. The later requestConnector, authConnector, csrfGuard and upload elements
 * configure that same frame through fExecFrame, so they depend on an executionFrame element having
 * come first. Connector elements hand their content to a sub-loader class named by their type
 * attribute.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

public class ExecFrameHttpServletLoader extends UniverseSubLoaderBase {

  public final static String TAG_authConnector = "authConnector";
  public final static String TAG_requestConnector = "requestConnector";

  /**
   * Frame chosen by the last executionFrame element; the other elements write into it.
   */
  protected ExecFrameHttpServlet fExecFrame = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "executionFrame") {
      String vCode = pAttributes.getValue("code");
      IExecFrame vExecFrame = fUniverse.getExecFrame(vCode);
      // An existing frame with this code is reused only if it is of this class. Otherwise a new
      // one is created and added to the universe.
      if (vExecFrame != null && vExecFrame instanceof ExecFrameHttpServlet) {
        fExecFrame = (ExecFrameHttpServlet)vExecFrame;
      } else {
        fExecFrame = new ExecFrameHttpServlet(fUniverse, vCode);
        fUniverse.addExecFrame(fExecFrame);
      }
      try {
        //url public
        String vVal = pAttributes.getValue("publicRootUrl");
        if (vVal != null)
          fExecFrame.setPublicRootUrl(replaceSystemProps(vVal));
        vVal = pAttributes.getValue("publicServicePath");
        if (vVal != null)
          fExecFrame.setPublicServicePath(replaceSystemProps(vVal));
        vVal = pAttributes.getValue("servletMapping");
        if (vVal != null)
          fExecFrame.setServletMapping(replaceSystemProps(vVal));
      } catch (Exception e) {
        // The error is rethrown as the Exception returned by LogMgr.addMessage, which carries the
        // init-failure text.
        throw (Exception)LogMgr.addMessage(e, "ExecFrameHttpServlet init failed.");
      }
    } else if (pLocalName == TAG_requestConnector) {
      String vType = pAttributes.getValue("type");
      // The type attribute must name a class with a no-argument constructor that extends
      // ExecFrameSubLoaderBase, or the cast fails.
      Class vClass = ClassLoading.forName(vType);
      @SuppressWarnings("unchecked")
      ExecFrameSubLoaderBase<IHttpRequestConnector> vSaxHandler = (ExecFrameSubLoaderBase<IHttpRequestConnector>)vClass.getDeclaredConstructor().newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      // The sub-loader gets the reader and this element so it can parse the connector's content.
      // The object it returns is set on the frame right away.
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fExecFrame.setHttpRequestConnector(vSaxHandler.getLoadedObject());
    } else if (pLocalName == TAG_authConnector) {
      String vType = pAttributes.getValue("type");
      Class vClass = ClassLoading.forName(vType);
      @SuppressWarnings("unchecked")
      ExecFrameSubLoaderBase<IAuthConnector> vSaxHandler = (ExecFrameSubLoaderBase<IAuthConnector>)vClass.getDeclaredConstructor().newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      // Same pattern as requestConnector, applied to the authentication connector.
      fExecFrame.setAuthConnector(vSaxHandler.getLoadedObject());
    } else if (pLocalName == "csrfGuard") {
      // A csrfGuard element without headerExist clears any guard, which turns the CSRF check off.
      String vH = pAttributes.getValue("headerExist");
      if (vH != null) {
        fExecFrame.setCsrfGuard(new ExecFrameHttpServlet.CsrfGuardHeaderExist(vH));
      } else {
        fExecFrame.setCsrfGuard(null);
      }
    } else if (pLocalName == "upload") {
      // tmpFolder becomes the multipart location used when the servlet is registered.
      fExecFrame.setUploadTmpFolder(replaceSystemProps(pAttributes.getValue("tmpFolder")));
    } else
      return false;
    // True marks the element as handled here; unknown elements return false above.
    return true;
  }

}
