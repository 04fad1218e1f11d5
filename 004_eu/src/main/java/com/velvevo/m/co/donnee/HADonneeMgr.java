package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.composition.WDonneeComposition;
import com.velvevo.m.co.donnee.contextuel.WDonneeContextuelDynamique;
import com.velvevo.m.co.donnee.inclusion.WDonneeInclusionDynamique;
import com.velvevo.m.co.donnee.locale.ADataLocaleDynamic;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.data.FixedData;
import eu.velvevo.core.data.FixedDataSystemProps;

import java.util.HashMap;
import java.util.Map;

/**
 * Agent-side factory turning a declared data type name into a new IAgtData. Built-in names are
 * matched first by a fixed chain of tests; any other name is looked up in sTypesDonneesSuppl.
 */
public class HADonneeMgr {
  
  /** Mime automatique avec value texte brut.
   */
  public static final String TYPE_FIXE = "fixe";
  /** Mime automatique, valeur trouvé dans les propriétés systèmes 
   */
  public static final String TYPE_FIXE_SYSTEM_PROPS = "fixe-systemProperties";

  /** Mime application/xhtml+xml, valeur attendu le nom d'un model Node.
   */
  public static final String TYPE_FIXE_NODE = "fixe-node";
  
  /** Mime text/plain, valeur attendue : une expression XPath statique.
   */
  public static final String TYPE_XPATH_STATIQUE = "xpath-statique";
  /** Mime text/plain, valeur attendue : une expression XPath dynamique.
   */
  public static final String TYPE_XPATH_DYNAMIQUE = "xpath-dynamique";
  /** Mime text/plain, valeur attendue : une expression BTL statique
   */
  public static final String TYPE_TXT_XPATH_STATIC = "txt-xpath-static";
  /** Mime text/plain, valeur attendue : une expression BTL dynamique
   */
  public static final String TYPE_TXT_XPATH_DYNAMIC = "txt-xpath-dynamic";
  /** Mime text/plain, valeur attendue : une expression BTL dynamique retournant un chemin et une expression XPath.
   */
  public static final String TYPE_XPATH_DOUBLE = "xpath-double";
  /** Mime automatique, une expression XPath.
   */
  public static final String TYPE_XPATHONSRC_DYNAMIQUE = "xpathOnSrc-dynamique";
  /** Mime texte/xml, valeur attendue : un chemin statique de noeud.
   */
  public static final String TYPE_EXTRAIT_XML_STATIQUE = "extraitxml-statique";
  
  /** Mime une source statique qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_STATIQUE = "xsl-statique";
  /** Mime une source retournée par une stylesheet qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_DYNAMIQUE = "xsl-dynamique";
  /** Mime une source retournée par une stylesheet qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_DOUBLE = "xsl-double";
  /** Mime une source retournée par une stylesheet qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_MONOTEMPLATE = "xsl-monotemplate";
  /** Mime une source retournée par une stylesheet qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_XPATH = "xsl-xpath";

  
  /** Mime texte/plain, valeur attendue : une expression beanshell dynamique.
   */
  public static final String TYPE_BEANSHELL_DYNAMIQUE = "beanshell-dynamique";
  /** Une stylesheet dont la location est calculée à partir d'un resultat d'xpath sur la source du contexte.
   */
  public static final String TYPE_XSLONSRC_DYNAMIQUE = "xslOnSrc-dynamique";
  
  /** Les valeurs à l'intérieur, mimes xml
   */
  public static final String TYPE_COMPOSITION_DYNAMIQUE = "composition-dynamique";
  /** Mime xml, valeur attendue : un chemin statique de noeud.
   */
  public static final String TYPE_CONTEXTUEL_DYNAMIQUE = "contextuel-dynamique";
  /** La normalisation. Typiquement, on commence toujours le template de normalisation par la déclaration d'une composition
   * vers la donnée template. Cela permet à l'utilisateur d'hériter directement des valeurs dans la normalisation.   
   */
  public static final String TYPE_RESULTAT_DYNAMIQUE = "resultat-dynamique";
  /** Une source retournée par la donnée, qui sera inclus parsed 
   */
  public static final String TYPE_INCLUSION_DYNAMIQUE = "inclusion-dynamique";
  /** Une source retournée par la donnée, qui sera inclusText parsed 
   */
  public static final String TYPE_INCLUSIONTEXT_DYNAMIQUE = "inclusionText-dynamique";
  public static final String TYPE_LOCALE_DYNAMIC = "locale-dynamic";
  
  /** Permet d'ajouter d'autres types de données **/
  public static Map sTypesDonneesSuppl = new HashMap();
  
  /**
   * Registering under a built-in name has no effect, since xNewDonnee tests every built-in name
   * before it reads this map. The class must implement IAgtData and have a no-argument
   * constructor, or creation fails when the type is first requested.
   */
  public static final void hAddTypeDonnee(String pType, Class pClass) {
    sTypesDonneesSuppl.put(pType, pClass);
  }
  
  
  /**
   * Creates the data with its mime set but with no value set yet.
   */
  public static final IAgtData hNewDonnee(String pType, String pMimeType, IAgtType pCompType) throws Exception {
    return xNewDonnee(pType, pMimeType, pCompType, false);
  }
  
  /**
   * Creates the data, then parses pDefinition for pCompType with pContextDonnee. The mime is
   * already set when wSetValue runs.
   */
  public static final IAgtData hNewDonnee(String pType, String pMimeType, IAgtType pCompType, String pDefinition, IDataResolver pContextDonnee) throws Exception {
    IAgtData vDonnee = xNewDonnee(pType, pMimeType, pCompType, false);
    vDonnee.wSetValue(pCompType, pDefinition, pContextDonnee);
    return vDonnee;
  }
  
  /**
   * Same as above, but the definition is read from pDocSource instead of a string.
   */
  public static final IAgtData hNewDonneeParRef(String pType, String pMimeType, IAgtType pCompAgtType, ISrcNode pDocSource) throws Exception {
    IAgtData vDonnee = xNewDonnee(pType, pMimeType, pCompAgtType, true);
    vDonnee.wSetValueParRef(pCompAgtType, pDocSource);
    return vDonnee;
  }
  
  private static final IAgtData xNewDonnee(String pType, String pMimeType, IAgtType pAgtType, boolean pParRef) throws Exception {
    IAgtData vData;
    // Null, empty and "fixe" all give a FixedData, so an omitted type means a fixed value.
    if (pType == null || pType.equals(HADonneeMgr.TYPE_FIXE) || pType.equals("")) {
      vData = new FixedData();
    }
    else if (pType.equals(TYPE_FIXE_SYSTEM_PROPS)) {
      vData = new FixedDataSystemProps();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSL_STATIQUE)) {
      vData = new WDonneeXslStatique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSL_DYNAMIQUE)) {
      vData = new WDonneeXslDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XPATH_STATIQUE)) {
      vData = new WDonneeXPathStatique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XPATH_DYNAMIQUE)) {
      vData = new WDonneeXPathDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XPATHONSRC_DYNAMIQUE)) {
      vData = new WDonneeXPathOnSrcDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSLONSRC_DYNAMIQUE)) {
      vData = new WDonneeXslOnSrcDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_TXT_XPATH_STATIC)) {
      vData = new ADataTxtXPathStatic();
    }
    else if (pType.equals(HADonneeMgr.TYPE_TXT_XPATH_DYNAMIC)) {
      vData = new ADataTxtXPathDynamic();
    }
    else if (pType.equals(HADonneeMgr.TYPE_RESULTAT_DYNAMIQUE)) {
      vData = new WDonneeResultatDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_COMPOSITION_DYNAMIQUE)) {
      vData = new WDonneeComposition();
    }
    else if (pType.equals(HADonneeMgr.TYPE_INCLUSION_DYNAMIQUE)) {
      // The boolean is the only difference between inclusion-dynamique (true) and
      // inclusionText-dynamique (false).
      vData = new WDonneeInclusionDynamique(true);
    }
    else if (pType.equals(HADonneeMgr.TYPE_LOCALE_DYNAMIC)) {
      vData = new ADataLocaleDynamic();
    }
    else if (pType.equals(HADonneeMgr.TYPE_CONTEXTUEL_DYNAMIQUE)) {
      vData = new WDonneeContextuelDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_INCLUSIONTEXT_DYNAMIQUE)) {
      vData = new WDonneeInclusionDynamique(false);
    }
    else if (pType.equals(HADonneeMgr.TYPE_FIXE_NODE)) {
      vData = new WDonneeNodeFix();
    }
    else if (pType.equals(HADonneeMgr.TYPE_EXTRAIT_XML_STATIQUE)) {
      vData = new WDonneeXPathXmlExtract();
    }
    else if (pType.equals(HADonneeMgr.TYPE_BEANSHELL_DYNAMIQUE)) {
      vData = new WDonneeBeanshellDynamique();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSL_XPATH)) {
      vData = new WDonneeXslXPath();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSL_MONOTEMPLATE)) {
      vData = new WDonneeXslMonoTemplate();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XSL_DOUBLE)) {
      vData = new WDonneeXslDouble();
    }
    else if (pType.equals(HADonneeMgr.TYPE_XPATH_DOUBLE)) {
      vData = new WDonneeXPathDouble();
    }    
    else {
      // Names that are not built in fall back to the classes registered with hAddTypeDonnee.
      Class vClass = (Class)sTypesDonneesSuppl.get(pType);
      if (vClass == null) {
        // An unknown type fails with a message naming both the type and the agent type that
        // declared it.
        throw LogMgr.newException("Le type de donnée '"+pType+" déclaré dans l'agent type '"+pAgtType+"' est inconnu.");
      }
      // A fresh instance is created on each call. The cast fails if the registered class does not
      // implement IAgtData.
      vData = (IAgtData)vClass.getDeclaredConstructor().newInstance();
    }
    // The mime is applied the same way whatever the branch, including when pMimeType is null.
    vData.wSetMime(pMimeType);
    return vData;  
  }
}
