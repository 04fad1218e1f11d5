/*
 * Configures an ExecFrameWebSocket from three XML elements: executionFrame, authConnector and
 * allowOrigins. The executionFrame element picks or creates the frame and stores it in fExecFrame.
 * The other two elements then act on that frame, so they must follow executionFrame unless the
 * loader was built with a frame directly.
 */
package eu.velvevo.core.execframe.websocket;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Loader SAX pour un execFrame Websocket.
 */
public class ExecFrameWebSocketLoader extends UniverseSubLoaderBase {
  
  protected ExecFrameWebSocket fExecFrame;
  
  /**
   * Constructeur sans paramètre pour un chargement SAX.
   */
  public ExecFrameWebSocketLoader() {
  }
  
  /**
   * Constructeur direct.
   * @param pExecFrame
   */
  public ExecFrameWebSocketLoader(ExecFrameWebSocket pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Looks up an existing frame by code. If that frame is an ExecFrameWebSocket it is reused;
    // otherwise a new frame is created.
    if (pLocalName == "executionFrame") {
      String vCode = pAttributes.getValue("code");
      IExecFrame vExecFrame = fUniverse.getExecFrame(vCode);
      if ((vExecFrame != null) && (vExecFrame instanceof ExecFrameWebSocket)){
        // Si les execFrames nomées de l'univers contiennent déjà l'execFrame de ce code, on l'accepte et on l'utilise
        fExecFrame = (ExecFrameWebSocket) vExecFrame;
      } else {
        // Sinon création d'un nouvel execFrame qu'on ajoute aux execFrames només de l'univers
        fExecFrame = new ExecFrameWebSocket(fUniverse, vCode);
        // Registering the new frame means a later element with the same code reuses it instead of
        // creating another.
        fUniverse.addExecFrame(fExecFrame);
      }
      try {
        String vVal = pAttributes.getValue("publicRootUrl");
        if (vVal != null) {
          fExecFrame.setPublicRootUrl(replaceSystemProps(vVal));
        }
        vVal = pAttributes.getValue("publicServicePath");
        if (vVal != null) {
          fExecFrame.setPublicServicePath(replaceSystemProps(vVal));
        }
        vVal = pAttributes.getValue("servletMapping");
        if (vVal != null) {
          fExecFrame.setServletMapping(replaceSystemProps(vVal));
        }
      } catch (Exception e) {
        // Any failure is rethrown with an added message naming the frame init.
        throw (Exception)LogMgr.addMessage(e, "ExecFrameWebSocket init failed.");
      }
    } else if (pLocalName == "authConnector") {
      // The type attribute names a sub-loader class, which is instantiated through its no-argument
      // constructor. The sub-loader is given the frame, the context and the reader so it parses
      // this element itself. Its loaded object becomes the frame's auth connector.
      String vType = pAttributes.getValue("type");
      @SuppressWarnings("unchecked")
      Class<ExecFrameSubLoaderBase<IAuthConnectorWebSocket>> vClass = (Class<ExecFrameSubLoaderBase<IAuthConnectorWebSocket>>)ClassLoading.forName(vType);
      ExecFrameSubLoaderBase<IAuthConnectorWebSocket> vSaxHandler = vClass.getDeclaredConstructor().newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fExecFrame.setAuthConnector(vSaxHandler.getLoadedObject());
    } else if (pLocalName == "allowOrigins") {
      // Each listed URL is reduced to its origin, and addOrigin then lowercases it. The
      // checkOrigin method compares against these lowercased values.
      String vOriginsFromUrls = pAttributes.getValue("originsFromUrls"); // Ex https://site1.example:port,https://site2.example:port
      if (vOriginsFromUrls != null) {
        for (String vUrl : ObjectConverter.getStringList(vOriginsFromUrls)) {
          fExecFrame.addOrigin(HUrl.extractOrigin(vUrl));
        }
      }
      for (String vUrl : ObjectConverter.getStringList(pAttributes.getValue("origins"))) {
        fExecFrame.addOrigin(HUrl.extractOrigin(vUrl));
      }
      // The pattern is compiled case-insensitive, and addOrigins ignores a null pattern.
      fExecFrame.addOrigins(ObjectConverter.getPattern(pAttributes.getValue("pattern"), Pattern.CASE_INSENSITIVE));
    } else {
      // Returns false for any other element name and true for the three handled ones.
      return false;
    }
    return true;
  }
  
}
