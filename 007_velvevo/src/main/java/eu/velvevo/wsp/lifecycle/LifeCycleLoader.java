/*
 * Parses a lifeCycle XML fragment with SAX and builds states, role variations, conditions and
 * transitions into the lifecycle passed to the constructor. Each start tag either creates an
 * object and registers it at once, or attaches data to the most recently opened state, role
 * variation or transition held in the current-element fields. postAction tags instantiate an
 * action class named by the "type" attribute and let it read its own attributes. Namespace prefix
 * mappings are forwarded to the data resolver while parsing.
 */
package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX : "gestionnaire" de lifeCycle
 */
public class LifeCycleLoader extends FragmentSaxHandlerBase {
  /**
   * Receives every state and transition as soon as its start tag is read.
   */
  protected ILifeCycle fLcHolder;
  protected IDataResolver fDataResolver;
  /**
   * These current-element fields are set on start tags and never cleared here, so child tags
   * attach to the last parent of that kind opened.
   */
  protected ILcTransition fCurrentTransition;
  protected LcState fCurrentState;
  protected LcState.RoleVariation fCurrentRoleVariation;

  public static ILcAction buildLcAction(String pLocalName, Attributes pAttributes) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    // Loads the class named by "type" with Class.forName and creates it through its no-argument
    // constructor; a missing "type" raises ScException.
    String vType = pAttributes.getValue("type");
    if (vType != null) {
      @SuppressWarnings("unchecked")
      Class<ILcAction> vClass = (Class<ILcAction>) Class.forName(vType);
      return vClass.newInstance();
    } else {
      throw new ScException("LifCycle action not well declared.");
    }
  }

  public LifeCycleLoader(ILifeCycle pLifeCycleHolder, IDataResolver pDataResolver) {
    fLcHolder = pLifeCycleHolder;
    fDataResolver = pDataResolver;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Vérifier si la balise ouverte correspond à une balise reconnue
    if (pLocalName == "lifeCycle") {
      // Root-Tag... ne rien faire...
    } else if (pLocalName == "state") {
      String vCodeState = pAttributes.getValue("code");
      String vActStage = pAttributes.getValue("actStage");
      // Registered before its children are read; later addRole/removeRole tags mutate this same
      // object.
      fCurrentState = new LcState(vCodeState, vActStage);
      fLcHolder.addState(fCurrentState);
    } else if (pLocalName == "addRole" && fCurrentState != null) {
      String vRole = pAttributes.getValue("role");
      // An addRole or removeRole tag seen before any state tag is not matched here and falls
      // through to the final branch.
      fCurrentRoleVariation = new LcState.RoleVariation(vRole, true);
      fCurrentState.addRoleVariation(fCurrentRoleVariation);
    } else if (pLocalName == "removeRole" && fCurrentState != null) {
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation = new LcState.RoleVariation(vRole, false);
      fCurrentState.addRoleVariation(fCurrentRoleVariation);
    } else if (pLocalName == "ifUserHasRole" && fCurrentRoleVariation != null) {
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation.addCondition(new LcState.IfRoleCond(vRole, true));
    } else if (pLocalName == "ifUserHasNotRole" && fCurrentRoleVariation != null) {
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation.addCondition(new LcState.IfRoleCond(vRole, false));
    } else if (pLocalName == "ifUserHasResponsibility" && fCurrentRoleVariation != null) {
      String vResp = pAttributes.getValue("resp");
      fCurrentRoleVariation.addCondition(new LcState.IfRespCond(vResp, true));
    } else if (pLocalName == "ifUserHasNotResponsibility" && fCurrentRoleVariation != null) {
      String vResp = pAttributes.getValue("resp");
      fCurrentRoleVariation.addCondition(new LcState.IfRespCond(vResp, false));
    } else if (pLocalName == "simpleTransition") {
      // Stocker la balise de transition
      String vCodeTransition = pAttributes.getValue("code");
      String vTargetState = pAttributes.getValue("targetState");
      // Registered immediately under its code; restrictFromState, restrictType, triggerOnEvent and
      // postAction tags then cast the current transition to SimpleTransition.
      fCurrentTransition = new SimpleTransition(vCodeTransition, vTargetState, false);
      fLcHolder.addTransition(fCurrentTransition);
    } else if (pLocalName == "restrictFromState") {
      // Balise "restrictFromState", dans le cas de "SimpleTransition"
      ((SimpleTransition) fCurrentTransition).addRestrictState(pAttributes.getValue("refState"));
    } else if (pLocalName == "restrictType") {
      // Déclarer une restriction d'item ciblé par la transition
      ((SimpleTransition) fCurrentTransition).addRestrictType(pAttributes.getValue("code"));
    } else if (pLocalName == "triggerOnEvent") {
      // Stocker dans la transition le "keyEvent" qui la déclenche
      ((SimpleTransition) fCurrentTransition).addTriggerOnEvent(pAttributes.getValue("keyEvent"));
    } else if (pLocalName == "postAction") {
      ILcAction vAction = buildLcAction(pLocalName, pAttributes);
      // The action gets this handler, the resolver, the tag's attributes and the lifecycle holder
      // as owner before being added to the current transition.
      vAction.initFromXml(this, fDataResolver, pAttributes, fLcHolder);
      ((SimpleTransition) fCurrentTransition).addPostAction(vAction);
    } else {
      // La balise ouverte ne correspond à aucune balise attendue
      return false;
    }
    // True marks the tag as handled; unrecognized tags, and role or condition tags without their
    // parent, return false above.
    return true;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    // Keeps the resolver's prefix table in step with the document's namespace scopes.
    fDataResolver.getNsPrefixResolver().addPrefix(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fDataResolver.getNsPrefixResolver().removePrefix(pPrefix);
  }
}
