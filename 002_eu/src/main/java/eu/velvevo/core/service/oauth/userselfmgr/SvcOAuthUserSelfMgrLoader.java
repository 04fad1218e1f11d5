/*
 * Loads the OAuth user self-management service from XML with SAX. The root element reuses the
 * service already declared under its code, or creates and declares a new one and gives it the
 * "oauthSvc" attribute as its OAuth service code. All nested elements are handled by the parent
 * loader. When the class loads, it registers the step name "createOrUpdateOAuthUser", and
 * buildStep turns a step element into an instance either from its "type" class name or from that
 * registry.
 */
package eu.velvevo.core.service.oauth.userselfmgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.oauth.userselfmgr.steps.CreateOrUpdateOAuthUserStep;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader;

import org.xml.sax.Attributes;

/**
 * Pour charger le service userselfmgr oauth :<br>
 * {@code <service code="oauthuserselfmgr" class="eu.velvevo.core.service.oauth.userselfmgr.SvcOAuthUserSelfMgr" 
 *       oauthSvc=[optionnel : si l'élément oauth possède un code]
 *       >}<br>
 *   [Voir attributs et structure détaillés dans {@link SvcUserSelfMgrLoader}]<br>
 *  {@code </service>}<br>
 * 
 * Nouvelles étapes :
 * <ul>
 * <li>CreateOrUpdateOAuthUserStep : Étape permettant de créer ou mettre à jour l'utilisateur en tirant les informations du provider</li>
 * </ul>
 * @see SvcUserSelfMgrLoader
 */
@SuppressWarnings("deprecation")
public class SvcOAuthUserSelfMgrLoader extends SvcUserSelfMgrLoader {
  static {
    // Runs once, when the class loads, so the name can be used as a step element in the XML.
    sStepsMap.put("createOrUpdateOAuthUser", CreateOrUpdateOAuthUserStep.class);
  }
  protected boolean fInLoginSteps;

  /**
   * For example, a step element named "createOrUpdateOAuthUser" with no "type" becomes a
   * CreateOrUpdateOAuthUserStep. A "type" attribute overrides the registry and loads that class by
   * name through newInstance. An unregistered name with no "type" throws ScException.
   */
  public static IUserSelfMgrStep buildStep(String pLocalName, Attributes pAttributes) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    String vType = pAttributes.getValue("type");
    Class<IUserSelfMgrStep> vClass;
    if (vType != null) {
      vClass = (Class<IUserSelfMgrStep>) Class.forName(vType);
    } else {
      vClass = (Class<IUserSelfMgrStep>) sStepsMap.get(pLocalName);
      if (vClass == null) {
        throw new ScException("Step unknown : "+ pLocalName);
      }
    }
    return vClass.newInstance();
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    
    if (isRootElt()) {
      // balise racine <service>
      String vCode = pAttributes.getValue("code");
      try {
        // If a service of another class is already registered under this code, the cast fails and
        // is caught below.
        fCurrentService = (SvcOAuthUserSelfMgr) fUniverse.getService(vCode);
        // "oauthSvc" is applied only to a newly created service; a service that already exists
        // keeps the code it has.
        if (fCurrentService == null) {
          fCurrentService = new SvcOAuthUserSelfMgr();
          fCurrentService.declareInUniverse(fUniverse, vCode);
          ((SvcOAuthUserSelfMgr)fCurrentService).setSvcOAuthCode(pAttributes.getValue("oauthSvc"));
        }
      } catch (Exception e) {
        // Failures are logged and not rethrown, and the element still counts as handled because
        // vResult stays true.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode,
            getCurrentSrcNode().getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    
    return vResult;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == "loginSteps") {
      fInLoginSteps = false;
    }
  }
 
  protected SvcOAuthUserSelfMgr getService() {
    return (SvcOAuthUserSelfMgr) fCurrentService;
  }
}
