/*
 * Maps data type names to IServiceData classes and builds instances from that registry. The static
 * block registers the built-in types, and addDataType adds or replaces entries. newData creates a
 * new instance through the class's no-argument constructor and sets its mime. parseData calls
 * newData with an element's type and mime attributes, then fills the value from a referenced
 * source or from the element's own content.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.locale.SDataLocaleDynamic;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.data.FixedData;
import eu.velvevo.core.data.FixedDataSystemProps;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class HSDonneeMgr {

  /** Mime automatique avec value texte brut.
   */
  public static final String TYPE_FIXE = "fixe";
  /** Mime automatique, valeur trouvé dans les propriétés systèmes 
   */
  public static final String TYPE_FIXE_SYSTEM_PROPS = "fixe-systemProperties";
  /** Mime automatique, une expression beanshell.
   */
  public static final String TYPE_BEANSHELL_DYNAMIC = "beanshell-dynamic";



  /** Mime automatique, une expression XPath.
   */
  public static final String TYPE_XPATH_DYNAMIC = "xpath-dynamic";

  /** Mime text/plain, valeur attendue : une expression BTL dynamique
   */
  public static final String TYPE_TXT_XPATH_DYNAMIC = "txt-xpath-dynamic";
  
  /** Mime une source retournée par une stylesheet qui sert de stylesheet pour la génération de la donnée finale.
   */
  public static final String TYPE_XSL_DYNAMIC = "xsl-dynamic";

  public static final String TYPE_LOCALE_DYNAMIC = "locale-dynamic";
  
  /**
   * Keyed by the type name written in the type attribute; a later put for the same name replaces
   * the earlier class.
   */
  protected static Map<String, Class<? extends IServiceData>> sExtendedDatas = new HashMap<String, Class<? extends IServiceData>>();
  
  static {
    sExtendedDatas.put(TYPE_FIXE, FixedData.class);
    sExtendedDatas.put(TYPE_FIXE_SYSTEM_PROPS, FixedDataSystemProps.class);
    sExtendedDatas.put(TYPE_XPATH_DYNAMIC, SDataXpath.class);
    sExtendedDatas.put(TYPE_TXT_XPATH_DYNAMIC, SDataTxtXpath.class);
    sExtendedDatas.put(TYPE_LOCALE_DYNAMIC, SDataLocaleDynamic.class);
    sExtendedDatas.put(TYPE_XSL_DYNAMIC, SDataXsl.class);
    sExtendedDatas.put(TYPE_BEANSHELL_DYNAMIC, WDonneeBeanshellDynamique.class);
  }
  
  public static final void addDataType(String pType, Class<? extends IServiceData> pClass) {
    sExtendedDatas.put(pType, pClass);
  }
  
  
  public static final IServiceData newData(String pType, String pMimeType, Object pOwner) {
    // A null or empty type falls back to fixe, so newData(null, ...) and newData("", ...) both
    // produce a FixedData.
    if(pType == null || pType.isEmpty())pType = TYPE_FIXE;
    Class<? extends IServiceData> vClass = sExtendedDatas.get(pType);
    if(vClass != null) {
      IServiceData vData;
      try {
        // Each registered class needs an accessible no-argument constructor; any reflective
        // failure, including one thrown inside that constructor, is rethrown unchecked through
        // TunneledException.
        vData = vClass.getDeclaredConstructor().newInstance(); 
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
      vData.wSetMime(pMimeType);
      return vData;
    } else {
      throw LogMgr.newException("Le type de donnée '"+pType+" déclaré dans '"+pOwner+"' est inconnu.");
    }
  }
  
  /**
   * Checks the raw name without newData's fallback: isTypeKnown("") is false unless an empty key
   * was registered, even though newData accepts "".
   */
  public static final boolean isTypeKnown(String pType) {
    return sExtendedDatas.containsKey(pType);
  }
  
  public static final IServiceData parseData(IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes, Object pOwner) {
    // newData runs outside the try, so an unknown type reaches the caller as the LogMgr exception
    // itself, not wrapped.
    IServiceData vResult = newData(pAttributes.getValue("type"), pAttributes.getValue("mime"), pOwner);
    String vHref = pAttributes.getValue("href");
    try {
      // A non-empty href takes precedence over any inline content: the path is resolved against
      // the context's source node resolver and the data is loaded by reference.
      if ((vHref != null) && !vHref.isEmpty()) {
        vResult.wSetValueParRef(SrcFeaturePaths.findNodeByPath(pContextResolver.getSrcNodeResolver(), vHref, true), pOwner);
      }
      else {
        // If the data does not consume the SAX stream itself, an XSaxHandlerToString bound to it
        // is attached to the parent's reader to receive the element's content.
        if (!vResult.wSetValueParSaxHandler(pParentHandler, pContextResolver, pAttributes, pOwner)) {
          XSaxHandlerToString vSubHandler = new XSaxHandlerToString(vResult, pContextResolver, pOwner);
          vSubHandler.hSetXmlReader(pParentHandler.getXMLReader(), false);
        }
      }
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return vResult;
  }
  

}
