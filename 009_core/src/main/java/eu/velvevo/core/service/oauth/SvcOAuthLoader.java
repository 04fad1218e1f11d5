/*
 * Reads the XML definition of an OAuth service through SAX callbacks. The root element creates or
 * reuses a SvcOAuth and sets its session, callback and error-redirect settings from attributes.
 * Each provider child element is then turned into an IOAuthProvider by a loader and registered on
 * that service under its code. Providers are recognised either by a built-in element name from
 * sImpsMap or as a generic imp element, and every other element goes to the parent user
 * self-management loader. The root element must come first, since the child branches register on
 * the service it sets up.
 */
package eu.velvevo.core.service.oauth;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.oauth.api.OAuthFacebookProvider;
import eu.velvevo.core.service.oauth.api.OAuthGoogleProvider;
import eu.velvevo.core.service.oauth.api.OAuthTwitterProvider;
import eu.velvevo.core.service.oauth.api.OIDCProvider;
import eu.velvevo.core.service.oauth.core.IOAuthProvider;
import eu.velvevo.core.service.oauth.steps.CreateOrUpdateOAuthUserStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SvcOAuthLoader extends SvcUserSelfMgrLoader {

  /**
   * Map contenant les implementations par defaut de chaque type d'authentification
   */
  protected static Map<String, Class<? extends IObjectLoader<IOAuthProvider>>> sImpsMap = new HashMap<>();

  static {
    // Element names mapped to the class instantiated to load them; each class must be an
    // IObjectLoader of IOAuthProvider with a no-argument constructor. The step entry registers
    // createOrUpdateOAuthUser in the inherited steps map.
    sImpsMap.put("twitter", OAuthTwitterProvider.class);
    sImpsMap.put("facebook", OAuthFacebookProvider.class);
    sImpsMap.put("google", OAuthGoogleProvider.class);
    sImpsMap.put("oidc", OIDCProvider.class);
    sStepsMap.put("createOrUpdateOAuthUser", CreateOrUpdateOAuthUserStep.class);
  }

  /**
   * Returns the service being loaded as a SvcOAuth; it is null until the root element has created
   * one or one was already set.
   */
  protected SvcOAuth getService() {
    return (SvcOAuth) fCurrentService;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Read before the root branch runs, so for the root element it may still be null; it is
    // refreshed once the service exists.
    SvcOAuth vSvc = getService();
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        // An already set service is reused, and only the attributes below are applied to it;
        // otherwise a new one is declared in the universe under the code attribute.
        if (fCurrentService == null) {
          fCurrentService = new SvcOAuth();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        }
        vSvc = (SvcOAuth) fCurrentService;
        vSvc.setSessionMgrSvcCd(pAttributes.getValue("sessionMgrSvcCd"));
        vSvc.setCallBack(replaceSystemProps(pAttributes.getValue("callback")));
        vSvc.setRedirectOnErrorUrl(pAttributes.getValue("redirectOnErrorUrl"));
        // valueOf needs the exact constant name, and an absent or unknown value throws. The catch
        // below logs it with the service code and source URI instead of propagating it, and the
        // setters already run keep their values.
        vSvc.setRedirectFormat(SvcOAuth.ERedirectErrorFormatParams.valueOf(pAttributes.getValue("redirectOnErrorFormat")));
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else {
      if (sImpsMap.containsKey(pLocalName)) {
        IObjectLoader<IOAuthProvider> vLoader;
        // A fresh loader is created for each element. The context goes to every loader, while the
        // universe and data resolver go only to those that are UniverseSubLoaderBase.
        vLoader = sImpsMap.get(pLocalName).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        if (vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        // Enregistrement de l'imp OAuth
        IOAuthProvider vAuthProvider = vLoader.getLoadedObject();
        vSvc.addOauthImp(vAuthProvider.getCode(), vAuthProvider);
      } else if (pLocalName.equals("imp")) {
        IObjectLoader<IOAuthProvider> vLoader;
        String vType = pAttributes.getValue("type");
        // With a type attribute, the named class is a loader that handles the whole element.
        // Without it, the class attribute names the provider itself, and its children are handed
        // to a BeanLoader rooted on it with the code attribute.
        if (vType != null) {
          vLoader = (IObjectLoader<IOAuthProvider>) ClassLoading.forName(vType).getDeclaredConstructor().newInstance();
          vLoader.setContext(getContext());
          if (vLoader instanceof UniverseSubLoaderBase) {
            ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
            ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
          }
          vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        } else {
          String vImpCode = pAttributes.getValue("code");
          String vClass = pAttributes.getValue("class");
          IOAuthProvider vObj;
          vObj = (IOAuthProvider) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
          vLoader = (IObjectLoader<IOAuthProvider>) new BeanLoader().setRootObject(vObj, vImpCode);
          vLoader.setContext(getContext());
          vLoader.initSaxHandlerForChildren(fXMLReader);
        }
        // Enregistrement de l'imp OAuth
        IOAuthProvider vAuthProvider = vLoader.getLoadedObject();
        vSvc.addOauthImp(vAuthProvider.getCode(), vAuthProvider);

      } else {
        // Any other element is left to the user self-management loader, and its return value
        // becomes this method's result.
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
    return vResult;
  }

}
