/*
 * Reads the XML definition of a user administration service through SAX. The root element's code
 * selects the registered service or creates and declares a new one, then sets its permission
 * class. Later elements configure that service: the user manager service code, the keys returned
 * for a user or for the current user, and the allow lists of extra and updatable props. Unknown
 * elements go to the base loader, and a failing root is published to the log rather than thrown.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class SvcAdminUserLoader extends SvcLoaderBase {

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          // A registered service of another class fails this cast and is published by the catch
          // like any other load failure.
          fCurrentService = (SvcAdminUser)fUniverse.getService(vCode);
          if (fCurrentService == null) {
            fCurrentService = new SvcAdminUser();
            fCurrentService.declareInUniverse(fUniverse, vCode);
          }
          // A missing permClass attribute passes null, which selects the default permissions
          // class.
          getService().setPermClass(pAttributes.getValue("permClass"));
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+getCurrentSrcNode()+"'.");
        }
      } else {
        LogMgr.publishException("Le tag '"+pLocalName+"' du document source ["+getCurrentSrcNode()+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    } else if(pLocalName=="userMgr") {
      getService().setUserMgrSvcCd(pAttributes.getValue("svcCd"));
    } else if(pLocalName == "DisplayUser") {
      String vReturn = pAttributes.getValue("return");
      if(vReturn != null) {
        // The return attribute replaces the whole key list, while allow only adds extra keys and
        // keeps earlier ones.
        getService().setDisplayProps(UserProps.parseUserPropKeys(vReturn));
      }
      allowPropsList(getService().getDisplayMoreProps(), pAttributes);
    } else if(pLocalName == "DisplayCurrentUser") {
      String vReturn = pAttributes.getValue("return");
      if(vReturn != null) {
        getService().setCurrentUserProps(UserProps.parseUserPropKeys(vReturn));
      }
      allowPropsList(getService().getCurrentUserMoreProps(), pAttributes);
    } else if(pLocalName == "UpdateUser") {
      allowPropsList(getService().getUpdateUserPropsAllowed(), pAttributes);
    } else if(pLocalName == "UpdateCurrentUser") {
      allowPropsList(getService().getUpdateCurrentUserPropsAllowed(), pAttributes);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
  /**
   * Splits the allow attribute on spaces and adds each name, e.g. "email  phone" adds email and
   * phone, since StringTokenizer skips repeated delimiters; no attribute leaves the set unchanged.
   * Adding rather than replacing lets several elements build up one set.
   */
  protected void allowPropsList(Set<String> pProps, Attributes pAttributes) {
    String vAllow = pAttributes.getValue("allow");
    if(vAllow != null) {
      StringTokenizer vStk = new StringTokenizer(vAllow, " ");
      while(vStk.hasMoreElements()) {
        pProps.add(vStk.nextToken());
      }
    }
  }
  
  protected SvcAdminUser getService() {
    return (SvcAdminUser)fCurrentService;
  }
}
