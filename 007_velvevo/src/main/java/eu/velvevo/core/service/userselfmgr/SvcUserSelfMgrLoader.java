/*
 * Reads a service's XML description into a SvcUserSelfMgr. The root element names the service,
 * which is reused if already declared or else created and declared. A userMgr element sets the
 * user-manager service code. Each of the six step-list tags opens a list, and fCurrentSteps
 * remembers which one. Every element inside an open list is instantiated as a step, initialised
 * and appended to that list. The closing list tag clears the state, and elements outside any list
 * go to the base loader.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.userselfmgr.steps.CheckCurrentPasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPasswordFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPermissionStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserPropStatusStep;
import eu.velvevo.core.service.userselfmgr.steps.CopyUserFieldsStep;
import eu.velvevo.core.service.userselfmgr.steps.CreateUserMainStep;
import eu.velvevo.core.service.userselfmgr.steps.GeneratePasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.GenerateTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.IfStep;
import eu.velvevo.core.service.userselfmgr.steps.LoginMainStep;
import eu.velvevo.core.service.userselfmgr.steps.LogoutMainStep;
import eu.velvevo.core.service.userselfmgr.steps.SendMailStep;
import eu.velvevo.core.service.userselfmgr.steps.SetUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.UpdateUserMainStep;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SvcUserSelfMgrLoader extends SvcLoaderBase {

  private static final String TAG_loginSteps = "loginSteps";
  private static final String TAG_logoutSteps = "logoutSteps";
  private static final String TAG_checkFieldsSteps = "checkFieldsSteps";
  private static final String TAG_updateUserSteps = "updateUserSteps";
  private static final String TAG_askForUpdateSteps = "askForUpdateSteps";
  private static final String TAG_createUserSteps = "createUserSteps";

  /**
   * Maps an element's local name to the built-in step class used when that element has no type
   * attribute.
   */
  protected static Map<String, Class<? extends IUserSelfMgrStep>> sStepsMap = new HashMap<>();
  static {
    sStepsMap.put("checkToken", CheckTokenStep.class);
    sStepsMap.put("checkCurrentPassword", CheckCurrentPasswordStep.class);
    sStepsMap.put("checkPasswordField", CheckPasswordFieldStep.class);
    sStepsMap.put("checkPermission", CheckPermissionStep.class);
    sStepsMap.put("checkUserPropStatus", CheckUserPropStatusStep.class);
    sStepsMap.put("checkUserField", CheckUserFieldStep.class);
    sStepsMap.put("copyUserFields", CopyUserFieldsStep.class);
    sStepsMap.put("createUser", CreateUserMainStep.class);
    sStepsMap.put("generatePassword", GeneratePasswordStep.class);
    sStepsMap.put("generateToken", GenerateTokenStep.class);
    sStepsMap.put("if", IfStep.class);
    sStepsMap.put("login", LoginMainStep.class);
    sStepsMap.put("logout", LogoutMainStep.class);
    sStepsMap.put("sendMail", SendMailStep.class);
    sStepsMap.put("setUserField", SetUserFieldStep.class);
    sStepsMap.put("updateUser", UpdateUserMainStep.class);
  }

  public static IUserSelfMgrStep buildStep(String pLocalName, Attributes pAttributes) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    // A type attribute holds a class name loaded with Class.forName and takes precedence over the
    // map, so an element with a type attribute can carry any local name. Either way the class is
    // instantiated through its no-argument constructor.
    String vType = pAttributes.getValue("type");
    Class<IUserSelfMgrStep> vClass;
    if (vType != null) {
      vClass = (Class<IUserSelfMgrStep>)Class.forName(vType);
    }
    else {
      vClass = (Class<IUserSelfMgrStep>)sStepsMap.get(pLocalName);
      if (vClass == null) {
        // A name missing from the map and carrying no type attribute cannot be built.
        throw new ScException("Step unknown : "+pLocalName);
      }
    }
    return vClass.newInstance();
  }

  /**
   * Nom du tag de la liste d'étapes en cours de lecture (null hors d'une liste d'étapes).
   */
  protected String fCurrentSteps;


  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // On the root element, exceptions while fetching or declaring the service are only logged, as
    // is a missing code attribute; in those cases fCurrentService is not set by this element.
    if (isRootElt()) {
      // l'élément racine déclare le service
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = (SvcUserSelfMgr)fUniverse.getService(vCode);
          if (fCurrentService == null) {
            fCurrentService = new SvcUserSelfMgr();
            fCurrentService.declareInUniverse(fUniverse, vCode);
          }
        }
        catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      }
      else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas d'attribut '" + "code" + "'.");
      }
    }
    else if (pLocalName == "userMgr") {
      ((SvcUserSelfMgr)fCurrentService).setUserMgrSvcCd(pAttributes.getValue("svcCd"));
    }
    else if ((pLocalName == TAG_loginSteps) || (pLocalName == TAG_logoutSteps) || (pLocalName == TAG_checkFieldsSteps) || (pLocalName == TAG_createUserSteps) || (pLocalName == TAG_askForUpdateSteps)
        || (pLocalName == TAG_updateUserSteps)) {
      // Tags here and below are compared with ==, so these branches match only when the parser
      // supplies local names that are the same String instances as the constants.
      fCurrentSteps = pLocalName;
    }
    else if (fCurrentSteps != null) {
      // The step receives this loader and the data resolver so that initFromXml can read its own
      // settings. It is then appended to the list named by fCurrentSteps.
      IUserSelfMgrStep vStep = buildStep(pLocalName, pAttributes);
      vStep.initFromXml((SvcUserSelfMgr)fCurrentService, this, fDataResolver, pAttributes);

      if (fCurrentSteps == TAG_loginSteps) {
        ((SvcUserSelfMgr)fCurrentService).addLoginStep(vStep);
      }
      else if (fCurrentSteps == TAG_logoutSteps) {
        ((SvcUserSelfMgr)fCurrentService).addLogoutStep(vStep);
      }
      else if (fCurrentSteps == TAG_checkFieldsSteps) {
        ((SvcUserSelfMgr)fCurrentService).addCheckFieldsStep(vStep);
      }
      else if (fCurrentSteps == TAG_createUserSteps) {
        ((SvcUserSelfMgr)fCurrentService).addCreateUserStep(vStep);
      }
      else if (fCurrentSteps == TAG_askForUpdateSteps) {
        ((SvcUserSelfMgr)fCurrentService).addAskForUpdateStep(vStep);
      }
      else if (fCurrentSteps == TAG_updateUserSteps) {
        ((SvcUserSelfMgr)fCurrentService).addUpdateUserStep(vStep);
      }
    }
    else {
      // Elements outside any step list, other than the root and userMgr, are handled by the base
      // loader.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }

    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Clearing the current list on its closing tag keeps later elements from being built as steps.
    if ((pLocalName == TAG_loginSteps) || (pLocalName == TAG_logoutSteps) || (pLocalName == TAG_checkFieldsSteps) || (pLocalName == TAG_createUserSteps) || (pLocalName == TAG_askForUpdateSteps)
        || (pLocalName == TAG_updateUserSteps)) {
      fCurrentSteps = null;
    }
  }
}
