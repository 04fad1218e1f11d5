/*
 * Reads an auth connector's XML element through SAX callbacks and applies it to the connector in
 * fAuth. Root attributes set anonymous access and the failed-auth redirect options. Cookie child
 * elements declare session and account cookies. A subAuthConnector child is handed to a loader
 * class named by its type attribute, and the connector that loader returns is chained in. initEnd
 * runs when the root element closes, so every child setting is already applied by then.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.WebCookie;

import org.xml.sax.Attributes;

public class AuthConnectorAbstractLoader extends ExecFrameSubLoaderBase<IAuthConnector>{
  
  /**
   * Must already hold a connector when the root element starts, because the root branch calls its
   * setters directly; nothing in this class assigns it.
   */
  protected AuthConnectorAbstract fAuth = null;

  @Override
  public IAuthConnector getLoadedObject(){
    return fAuth;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      fAuth.setAnonymousUserAllowed(Options.isTrue(pAttributes.getValue("anonymousUserAllowed")));
      fAuth.setFailedAuthRedirectUrl(replaceSystemProps(pAttributes.getValue("failedAuthRedirectUrl")));
      if(pAttributes.getValue("failedAuthRedirectUrlIfParamInQs") != null){
        fAuth.setFailedAuthRedirectUrlIfParamInQs(pAttributes.getValue("failedAuthRedirectUrlIfParamInQs"));
        //TRACE deprecated
        LogMgr.publishTrace("`failedAuthRedirectUrlIfParamInQs` deprecated. use `failedAuthRedirectUrlPredicate=\"hasParam(auth)\"`");
      }
      fAuth.setFailedAuthRedirectUrlPredicate(pAttributes.getValue("failedAuthRedirectUrlPredicate"));
      fAuth.setFailedAuthRedirectUrlAnchor(pAttributes.getValue("failedAuthRedirectUrlAnchor"));
      fAuth.setFailedAuthRedirectUrlAddCause(Options.isTrue(pAttributes.getValue("failedAuthRedirectUrlAddCause")));
    } else if(pLocalName == "addFailedAuthRedirectForSvc"){
      fAuth.addFailedAuthRedirectUrlIfSvcCode(pAttributes.getValue("svcCode"));
      //TRACE deprecated
      LogMgr.publishTrace("`addFailedAuthRedirectForSvc` deprecated. use `failedAuthRedirectUrlPredicate=\"svc(pub)\"`");
    }else if(pLocalName =="sessionCookie" || pLocalName =="otherSessionCookie" || pLocalName =="accountCookie"){
      String vDomain = replaceSystemProps(pAttributes.getValue("domain"));
      // An explicit domain wins. domainFromUrl is read only when domain is absent, and the domain
      // is then extracted from the expanded URL.
      if(vDomain == null && pAttributes.getValue("domainFromUrl") != null){
        vDomain = HUrl.extractDomain(replaceSystemProps(pAttributes.getValue("domainFromUrl")), true);
      }
      String vPath = replaceSystemProps(pAttributes.getValue("path"));
      // The path follows the same precedence. An empty path extracted from the URL becomes "/".
      if(vPath == null  && pAttributes.getValue("pathFromUrl") != null){
        vPath = HUrl.extractPath(replaceSystemProps(pAttributes.getValue("pathFromUrl")));
        if(vPath != null && vPath.isEmpty()) vPath = "/";
      }
      if(pLocalName == "sessionCookie"){
        // sessionCookie goes through the set method, while otherSessionCookie and accountCookie go
        // through add methods.
        fAuth.setSessionCookie(pAttributes.getValue("name"), vDomain, Options.isTrue(pAttributes.getValue("secure")),WebCookie.ESameSite.get(pAttributes.getValue("sameSite")), !Options.isFalse(pAttributes.getValue("httpOnly")), vPath, Options.isTrue(pAttributes.getValue("pathAppendServletPath")), Options.isTrue(pAttributes.getValue("pathAppendAccount")), fExecFrame);
      } else if(pLocalName == "otherSessionCookie"){
        fAuth.addSessionCookie(pAttributes.getValue("name"), vDomain, Options.isTrue(pAttributes.getValue("secure")),WebCookie.ESameSite.get(pAttributes.getValue("sameSite")), !Options.isFalse(pAttributes.getValue("httpOnly")), vPath, Options.isTrue(pAttributes.getValue("pathAppendServletPath")), Options.isTrue(pAttributes.getValue("pathAppendAccount")), fExecFrame);
      } else if(pLocalName == "accountCookie"){
        // Session cookies pass !Options.isFalse(httpOnly) and account cookies pass
        // Options.isTrue(httpOnly), so the two kinds differ for any value Options treats as
        // neither true nor false.
        fAuth.addAccountCookie(pAttributes.getValue("name"), vDomain, Options.isTrue(pAttributes.getValue("secure")),WebCookie.ESameSite.get(pAttributes.getValue("sameSite")), Options.isTrue(pAttributes.getValue("httpOnly")), vPath, Options.isTrue(pAttributes.getValue("pathAppendServletPath")), Options.isTrue(pAttributes.getValue("pathAppendAccount")), fExecFrame);
      }
    }else if(pLocalName == "subAuthConnector"){
      // Instancier un subloader pour charger le sous authconnector
      String vType = pAttributes.getValue("type");
      // The loader class is created through its no-arg constructor. A missing class or constructor
      // throws out of this callback.
      Class vClass = ClassLoading.forName(vType);
      @SuppressWarnings("unchecked")
      ExecFrameSubLoaderBase<IAuthConnector> vSaxHandler = (ExecFrameSubLoaderBase<IAuthConnector>) vClass.getDeclaredConstructor().newInstance();
      // The exec frame and context are set before the reader is handed over to the sub-loader.
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      // Le loader va charger toute la suite, notamment le end de son elt
      // puis il va nous retourner l'objet chargé pour qu'on le passe à setSubAuthConnector
      fAuth.setSubAuthConnector((IAuthConnector)vSaxHandler.getLoadedObject());
    }else{
      // Unrecognised elements return false; every handled branch falls through to return true.
      return false;
    }
    return true;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception{
    if(isRootElt()){
      // Runs only when the root element closes, after all its children have been applied.
      fAuth.initEnd(fExecFrame);
    }
  }
  
}
