package eu.velvevo.core.agt.impl;

import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.donnee.XSaxHandlerAData;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.agt.agent.AgtTypeBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of agent types declared in a universe:
 *
 * <pre>
 * &lt;agentType type="...TypeLoader" code="myType" class="(optional, type class)" agtClass="(optional, agent class)"&gt;
 *   &lt;!-- the data of the type, e.g. --&gt;
 *   &lt;genCode type="xpath-dynamique"&gt;concat('gen', '1')&lt;/genCode&gt;
 * &lt;/agentType&gt;
 * </pre>
 *
 * The type is created on the root element and added to the universe. A subclass reads its data
 * elements with {@link #xNewData(Attributes)} (attributes type, mime and href, see HADonneeMgr).
 */
public abstract class AgtTypeLoaderBase extends UniverseSubLoaderBase {

  /**
   * Built on the root element, and xNewData reads the data of the children into it. It is null
   * before the root element.
   */
  protected AgtTypeBase fCurrentAgtType;

  /**
   * The class of the agent types of this loader when the root element names none.
   */
  public abstract Class getDefaultAgtTypeClass();

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element builds the type. Other elements get false here and are left to
    // subclasses.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        String vClass = pAttributes.getValue("class");
        // The class must be an AgtTypeBase with a no-argument constructor the loader can reach;
        // otherwise the cast or newInstance throws.
        fCurrentAgtType = (AgtTypeBase) (vClass != null ? ClassLoading.forName(vClass) : getDefaultAgtTypeClass()).getDeclaredConstructor().newInstance();
        fCurrentAgtType.setCode(vCode);
        String vAgtClass = pAttributes.getValue("agtClass");
        if (vAgtClass != null) fCurrentAgtType.setAgtClass(ClassLoading.forName(vAgtClass));
        // Added only after the code and agent class are set, so a failure before this point leaves
        // the type out of the universe.
        fUniverse.addAgentTypeDef(fCurrentAgtType);
      } catch (Exception e) {
        // The failure is reported with the code of the type, which is null when the code attribute
        // is missing.
        throw LogMgr.addMessage(e, "Loading agent type '%s' failed.", vCode);
      }
      return true;
    }
    return false;
  }

  /**
   * The data declared by the element just started, its value read from its href or its content.
   */
  protected IAgtData xNewData(Attributes pAttributes) throws Exception {
    return XSaxHandlerAData.parseData(this, fCurrentAgtType, fDataResolver, pAttributes);
  }

}
