/*
 * Reads the XML description of an HModuleTransformMono as SAX events. The root element picks or
 * creates the module and builds its TfmParams from the transform attribute. Each later param
 * element adds one key and value, read from the code and valeur attributes, to that TfmParams. Any
 * other element returns false, and the root must come before the params.
 */
package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.src.transform.TfmParams;

import org.xml.sax.Attributes;

public class HModuleTransformMonoLoader extends HModuleLoader {

  public static final String TAG_MODULE_ATT_TRANSFORM = "transform";
  
  public static final String TAG_PARAM                = "param";
  public static final String TAG_PARAM_ATT_KEY        = "code";
  public static final String TAG_PARAM_ATT_VALUE      = "valeur";

  protected HModuleTransformMono fModule;

  /****************************************************/

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  /****************************************************/

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // instanceof also accepts subclasses, unlike the exact class test used by the save loaders.
      if (vModule instanceof HModuleTransformMono) {
        fModule = ((HModuleTransformMono) vModule);
      } else {
        fModule = new HModuleTransformMono(fType, vCodeModule);
      }
      String vVal = pAttributes.getValue(TAG_MODULE_ATT_TRANSFORM);
      // The value is overwritten on a reused module, so parameters put before this load are no
      // longer reached through fTransform.
      fModule.fTransform = TfmParams.newTfmParamsOfType(vVal);
    } else if (pLocalName == TAG_PARAM) {
      // This relies on the root element having set fModule and fTransform first.
      fModule.fTransform.putParam(pAttributes.getValue(TAG_PARAM_ATT_KEY), pAttributes.getValue(TAG_PARAM_ATT_VALUE));
    } else {
      // Elements this loader does not handle are reported as not processed.
      return false;
    }
    return true;
  }
}
