package eu.velvevo.core.service.saml;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.DomKt;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.steps.SetUserFieldStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Ce step est destiné a mapper une valeur du document SAML (décrypté) vers un champ du user.
 * <br>L'assertion est recherchée dans la réponse, éventuellement dans un élément EncryptedAssertion : <pre>{@code
 * <EncryptedAssertion>
 *   <Assertion> ...
 *     <Subject> <NameID>...</NameID> </Subject>
 * }</pre>
 *
 * <ul>
 *   <li>Le paramètre fromSamlAttributeName indique les noms (Name ou FriendlyName) des éléments Attribute de l'AttributeStatement permettant de trouver la valeur.</li>
 *   <li>Le paramètre fromSamlSubjectName indique les noms locaux des éléments du Subject permettant de trouver la valeur.</li>
 *   <li>Les paramètres defaultValueIfNull, replacePattern, replaceReplacement indiquent une valeur de defaut, un "regexp replace pattern" et une regex replacement.</li>
 *   <li>Les paramètres changeCaseTo (upper, lower) et castTo (string, list) transforment la valeur obtenue.</li>
 * </ul>
 * Il faut aussi un property "path" vers un field de user, lors de l'exécution du step la valeur obtenue sera
 * copiée dans le champ du user.
 * Reprise des attributs de {@link SetUserFieldStep}.
 */
public class SetUserFieldFromSamlStep extends SetUserFieldStep {

  public static final String ATT_CAST_TO = "castTo";

  public static final String ATT_STRING_CASE_TO = "changeCaseTo";

  public enum ECastTo {
    string, list
  }

  public enum ECaseTo {
    upper, lower
  }

  public static final String ATT_FROM_SAML_ATTRIBUTE_NAME = "fromSamlAttributeName";
  public static final String ATT_FROM_SAML_SUBJECT_NAME = "fromSamlSubjectName";

  public static final String ATT_DEFAULT_VALUE_IF_NULL = "defaultValueIfNull";
  public static final String ATT_REGEXP_REPLACEPATTERN = "replacePattern";
  public static final String ATT_REGEXP_REPLACEREPLACEMENT = "replaceReplacement";

  // StepBean qui récupère l'account à partir du NameID
  static SetUserFieldFromSamlStep ACCOUNT_FROM_NAMEID = new SetUserFieldFromSamlStep().setName("account").setUserFieldFromSamlStep(Set.of("NameID"));

  protected Set<String> fFromSamlAttributeNames;

  protected Set<String> fFromSamlSubjectNames;

  protected String fDefaultValue;

  protected Pattern fReplacePattern = null;

  protected String fReplaceReplacement = "";

  protected ECastTo fCastTo = ECastTo.string;

  protected ECaseTo fCaseTo = null;

  public SetUserFieldFromSamlStep() {}

  @Override
  protected Object getValue(SvcUserSelfMgrDialog pDialog) {
    // Accès suivant le schéma de XML
    Document vResp = ((SvcSamlAuthDialog)pDialog).getDecryptedDom();
    // On suppose qu'il n'y a qu'une assertion
    // Elle n'est pas forcément encryptée

    String vValue = null;
    // The EncryptedAssertion is looked for under the document's first child, the response root.
    // When it is absent, the Assertion is looked for directly under that root, so plain and
    // encrypted assertions are both read. A null DOM leaves every lookup null, and the default
    // value then applies.
    Element vRespEncryptedAssertion = vResp != null ? DomKt.firstElt(vResp.getFirstChild(), "EncryptedAssertion", "urn:oasis:names:tc:SAML:2.0:assertion") : null;
    Element vResp_Assertion = vResp != null ? DomKt.firstElt((vRespEncryptedAssertion != null ? vRespEncryptedAssertion : vResp.getFirstChild()), "Assertion", "urn:oasis:names:tc:SAML:2.0:assertion") : null;
    // Attribute names take precedence. When both fromSamlAttributeName and fromSamlSubjectName are
    // set, only the AttributeStatement is read.
    if (fFromSamlAttributeNames != null) {
      Element vResp_AttributeStatement = vResp_Assertion != null ? DomKt.firstElt(vResp_Assertion, "AttributeStatement", "urn:oasis:names:tc:SAML:2.0:assertion") : null;
      if (vResp_AttributeStatement != null) {
        Element vAttributElt = DomKt.inChildrenElt(vResp_AttributeStatement, pChild -> {
          // Peu importe le schéma on retrouve localName=Attribute
          Element element = (Element)pChild;
          // Only the local name is compared, so any namespace prefix is accepted. A match on
          // either Name or FriendlyName selects the element.
          if (element.getLocalName() != null && element.getLocalName().equals("Attribute")) {
            String AttributeName = element.getAttribute("Name");
            String AttributeFriendlyName = element.getAttribute("FriendlyName");
            if ((AttributeName != null && fFromSamlAttributeNames.contains(AttributeName))
                || (AttributeFriendlyName != null && fFromSamlAttributeNames.contains(AttributeFriendlyName))) {
              return element;
            }
          }
          return null;
        });
        // With castTo list, each AttributeValue child gives one element of the list, after replace
        // and case. Otherwise getTextContent joins the text of all descendants.
        if (vAttributElt != null && fCastTo == ECastTo.list) {
          List<String> vValues = new ArrayList<>();
          NodeList vChildren = vAttributElt.getChildNodes();
          for (int i = 0; i < vChildren.getLength(); i++) {
            Node vChild = vChildren.item(i);
            if (vChild instanceof Element && "AttributeValue".equals(vChild.getLocalName())) {
              vValues.add(applyReplaceAndCase(vChild.getTextContent()));
            }
          }
          if (!vValues.isEmpty()) {
            return List.copyOf(vValues);
          }
        }
        vValue = vAttributElt != null ? vAttributElt.getTextContent() : null;
      }
    }
    else if (fFromSamlSubjectNames != null) {
      Element vResp_Subject = vResp_Assertion != null ? DomKt.firstElt(vResp_Assertion, "Subject", "urn:oasis:names:tc:SAML:2.0:assertion") : null;
      if (vResp_Subject != null) {
        Element vSubjectElt = DomKt.inChildrenElt(vResp_Subject, pChild -> {
          // Recherche par nom local de l'élément du Subject
          Element element = (Element)pChild;
          String vEltName = element.getLocalName();
          // Compares the local name only, for example "NameID" for ACCOUNT_FROM_NAMEID.
          if (vEltName != null && fFromSamlSubjectNames.contains(vEltName)) {
            return element;
          }
          return null;
        });
        vValue = vSubjectElt != null ? vSubjectElt.getTextContent() : null;
      }
    }
    // The order is regex replace, then case change, then default. The default value never goes
    // through replace or case. For example, pattern "-old$" with replacement "" turns "jdoe-old"
    // into "jdoe".
    if (fReplacePattern != null) {
      if (vValue != null) {
        vValue = fReplacePattern.matcher(vValue).replaceAll(fReplaceReplacement);
      } else {
        vValue = null;
      }
    }
    if (vValue != null && fCaseTo != null) {
      switch (fCaseTo) {
        case upper:
          // toUpperCase and toLowerCase use the JVM default locale.
          vValue = vValue.toUpperCase();
          break;
        case lower:
          vValue = vValue.toLowerCase();
          break;
      }
    }
    // Fallback si vValue == null
    if (vValue == null) {
      // The default stays null when defaultValueIfNull was not given.
      vValue = fDefaultValue;
    }
    // Otherwise list returns an immutable one-element list, or an empty list for null. string returns the
    // String or null as is.
    switch (fCastTo) {
      case list:
        if (vValue == null) {
          return Collections.EMPTY_LIST;
        }
        return List.of(vValue);
      default:
        return vValue;
    }
  }

  @Override
  public void initFromXml(final SvcUserSelfMgr pSvc, final IFragmentSaxHandler pParentHandler, final IDataResolver pContextResolver, final Attributes pAttributes) {
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
    if (pAttributes.getValue(ATT_CAST_TO) != null) {
      // valueOf is case-sensitive and throws IllegalArgumentException on an unknown value, so
      // "List" fails init.
      fCastTo = ECastTo.valueOf(pAttributes.getValue(ATT_CAST_TO));
    }
    if (pAttributes.getValue(ATT_STRING_CASE_TO) != null) {
      fCaseTo = ECaseTo.valueOf(pAttributes.getValue(ATT_STRING_CASE_TO));
    }
    if (pAttributes.getValue(ATT_FROM_SAML_ATTRIBUTE_NAME) != null) {
      // Set.of throws IllegalArgumentException on duplicate names, for example "a a".
      fFromSamlAttributeNames = Set.of(ObjectConverter.getStringList(pAttributes.getValue(ATT_FROM_SAML_ATTRIBUTE_NAME)));
    }
    if (pAttributes.getValue(ATT_FROM_SAML_SUBJECT_NAME) != null) {
      fFromSamlSubjectNames = Set.of(ObjectConverter.getStringList(pAttributes.getValue(ATT_FROM_SAML_SUBJECT_NAME)));
    }
    // Always reassigned, so an absent attribute gives null.
    fDefaultValue = pAttributes.getValue(ATT_DEFAULT_VALUE_IF_NULL);
    String vRegExpReplace = pAttributes.getValue(ATT_REGEXP_REPLACEPATTERN);
    if (vRegExpReplace != null) {
      // Compiled once at init. Bad syntax fails init with PatternSyntaxException.
      fReplacePattern = Pattern.compile(vRegExpReplace);
    }
    String vReplacement = pAttributes.getValue(ATT_REGEXP_REPLACEREPLACEMENT);
    if (vReplacement != null) {
      // Matcher replacement syntax applies: $n inserts a group and a backslash escapes.
      fReplaceReplacement = vReplacement;
    }
  }

  private String applyReplaceAndCase(final String pValue) {
    String vValue = fReplacePattern != null ? fReplacePattern.matcher(pValue).replaceAll(fReplaceReplacement) : pValue;
    if (fCaseTo == ECaseTo.upper) {
      return vValue.toUpperCase();
    }
    if (fCaseTo == ECaseTo.lower) {
      return vValue.toLowerCase();
    }
    return vValue;
  }

  /**
   * Lets the static ACCOUNT_FROM_NAMEID be built without XML. Returns this for chaining.
   */
  protected SetUserFieldFromSamlStep setName(final String pName) {
    fName = pName;
    return this;
  }

  /**
   * Configures lookup by Subject child local names. Returns this for chaining.
   */
  protected SetUserFieldFromSamlStep setUserFieldFromSamlStep(final Set<String> pFromSamlSubjectName) {
    fFromSamlSubjectNames = pFromSamlSubjectName;
    return this;
  }

}
